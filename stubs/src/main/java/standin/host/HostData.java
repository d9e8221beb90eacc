/* Stand-in for Jira's database: the instance the stand-in host serves, read from one JSON data file. */
package standin.host;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

/**
 * The data file: users, project categories, projects with their scheme ids, boards with their
 * saved filter, entity rows by entity name, automation rules and the custom field count.
 */
public record HostData(
        List<User> users,
        List<Category> categories,
        List<ProjectData> projects,
        List<Board> boards,
        Map<String, List<Map<String, Object>>> entities,
        List<Map<String, Object>> automationRules,
        long customFields) {

    public HostData {
        users = users == null ? List.of() : users;
        categories = categories == null ? List.of() : categories;
        projects = projects == null ? List.of() : projects;
        boards = boards == null ? List.of() : boards;
        entities = entities == null ? Map.of() : entities;
        automationRules = automationRules == null ? List.of() : automationRules;
    }

    public static HostData read(Path file) {
        return JsonMapper.builder().build().readValue(file, HostData.class);
    }

    /** A user; systemAdmin grants the system administrator permission. */
    public record User(String key, String username, String displayName, boolean active, boolean systemAdmin)
            implements ApplicationUser {
        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }

    public record Category(long id, String name) implements ProjectCategory {
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * A project. schemes maps workflow, issueType, priority, security, fieldConfiguration and
     * permission to a scheme id; a project without a workflow scheme uses the default one.
     */
    public record ProjectData(long id, String key, String name, String type, String lead, boolean archived,
            Map<String, Long> schemes) implements Project {
        public ProjectData {
            schemes = schemes == null ? Map.of() : schemes;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ProjectTypeKey getProjectTypeKey() {
            return type == null ? null : new ProjectTypeKey(type);
        }

        @Override
        public String getLeadUserKey() {
            return lead;
        }
    }

    /** A board and the saved filter (a SearchRequest row) behind it. */
    public record Board(long id, String name, Long filterId) implements RapidView {
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getSavedFilterId() {
            return filterId;
        }
    }
}
