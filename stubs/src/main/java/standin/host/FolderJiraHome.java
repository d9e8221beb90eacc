/* Stand-in for Jira's home folders: the shared and the local home, both under one folder. */
package standin.host;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;

public record FolderJiraHome(File folder) implements JiraHome {
    @Override
    public File getHome() {
        return new File(folder, "shared");
    }

    @Override
    public File getLocalHome() {
        return new File(folder, "local");
    }
}
