package com.atlassian.dependencyinsights.jira.store;

/** The file name used for each project's report. */
final class ReportFileNames {

    /**
     * Cap on the sanitized key embedded in a file name.
     */
    static final int MAX_SANITIZED_KEY_LENGTH = 40;

    private static final String EXTENSION = ".json";

    private ReportFileNames() {}

    /**
     * The entry name for a project. The project id guarantees uniqueness even though sanitized project keys can
     * repeat.
     */
    static String of(long projectId, String projectKey) {
        String sanitized = sanitize(projectKey);
        // A key with no usable characters leaves just the id, as in "42.json"; otherwise "ab c"
        // with id 42 gives "ABC-42.json".
        return (sanitized.isEmpty() ? "" : sanitized + '-') + projectId + EXTENSION;
    }

    /**
     * Upper-cases the key and drops every character other than A-Z, 0-9, '_' and '-', keeping at most
     * {@link #MAX_SANITIZED_KEY_LENGTH} characters.
     */
    static String sanitize(String key) {
        if (key == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // The length limit stops the scan early, so long keys are cut to 40 kept characters, not
        // 40 input characters.
        for (int i = 0; i < key.length() && out.length() < MAX_SANITIZED_KEY_LENGTH; i++) {
            char c = key.charAt(i);
            // Only ASCII letters are upper-cased; any other character, including non-ASCII
            // letters, is dropped.
            if (c >= 'a' && c <= 'z') {
                out.append((char) (c - 'a' + 'A'));
            } else if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
