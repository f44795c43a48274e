package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Response whose data is a list of LanguageModel entries.
 */
public class LanguagesListModel {
    public int responseCode;
    public List<LanguageModel> data;
    public boolean success;
}
