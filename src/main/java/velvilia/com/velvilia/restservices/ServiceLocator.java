/*
 * Creates one ServiceClient when the class loads and returns that same instance on every call.
 */
package velvilia.com.velvilia.restservices;

/**
 * Hands out the shared ServiceClient.
 */
public class ServiceLocator {

    private static final ServiceClient serviceClient = new ServiceClient();

    public static ServiceClient getServiceClient() {
        return serviceClient;
    }
}
