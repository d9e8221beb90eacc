/*
 * Exposes Jira platform services, imported from the OSGi registry with
 * OsgiServices.importOsgiService, as Spring beans so other components can have them injected. Most
 * are plain imports. The board reader and counter depend on Jira Software's RapidViewService,
 * which this class looks up by name through its own class loader. When that lookup fails, they
 * return NOOP implementations instead. isJswEnabled runs the same lookup and reports only whether
 * it succeeded.
 */
package com.atlassian.dependencyinsights.jira.spring;

import com.atlassian.dependencyinsights.jira.scan.BoardCounter;
import com.atlassian.dependencyinsights.jira.scan.BoardReader;
import com.atlassian.dependencyinsights.jira.scan.JswBoardCounterImpl;
import com.atlassian.dependencyinsights.jira.scan.JswBoardReaderImpl;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Imports Dependency Insights' OSGi service dependencies into Spring's context.
 */
@Configuration
public class JiraOsgiServiceImports {

    /**
     * Beans here use Spring's default singleton scope, so each service is imported once and
     * shared; JiraAnalysisSettings takes this one to store its thresholds.
     */
    @Bean
    public ApplicationProperties applicationProperties() {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public JiraHome jiraHome() {
        return OsgiServices.importOsgiService(JiraHome.class);
    }

    @Bean
    public OfBizDelegator ofBizDelegator() {
        return OsgiServices.importOsgiService(OfBizDelegator.class);
    }

    @Bean
    public ProjectManager projectManager() {
        return OsgiServices.importOsgiService(ProjectManager.class);
    }

    @Bean
    public CustomFieldManager customFieldManager() {
        return OsgiServices.importOsgiService(CustomFieldManager.class);
    }

    @Bean
    public UserManager userManager() {
        return OsgiServices.importOsgiService(UserManager.class);
    }

    @Bean
    public WorkflowSchemeManager workflowSchemeManager() {
        return OsgiServices.importOsgiService(WorkflowSchemeManager.class);
    }

    @Bean
    public IssueTypeSchemeManager issueTypeSchemeManager() {
        return OsgiServices.importOsgiService(IssueTypeSchemeManager.class);
    }

    @Bean
    public PrioritySchemeManager prioritySchemeManager() {
        return OsgiServices.importOsgiService(PrioritySchemeManager.class);
    }

    @Bean
    public IssueSecuritySchemeManager issueSecuritySchemeManager() {
        return OsgiServices.importOsgiService(IssueSecuritySchemeManager.class);
    }

    @Bean
    public FieldLayoutManager fieldLayoutManager() {
        return OsgiServices.importOsgiService(FieldLayoutManager.class);
    }

    @Bean
    public PermissionSchemeManager permissionSchemeManager() {
        return OsgiServices.importOsgiService(PermissionSchemeManager.class);
    }

    @Bean
    public JiraAuthenticationContext jiraAuthenticationContext() {
        return OsgiServices.importOsgiService(JiraAuthenticationContext.class);
    }

    @Bean
    public DatabaseAccessor databaseAccessor() {
        return OsgiServices.importOsgiService(DatabaseAccessor.class);
    }

    @Bean
    public SearchService searchService() {
        return OsgiServices.importOsgiService(SearchService.class);
    }

    @Bean
    public JiraThreadLocalUtil jiraThreadLocalUtil() {
        return OsgiServices.importOsgiService(JiraThreadLocalUtil.class);
    }

    @Bean
    public EventPublisher eventPublisher() {
        return OsgiServices.importOsgiService(EventPublisher.class);
    }

    /**
     * Prototype scope makes Spring call this method for every injection or lookup, so the class
     * check and service import are repeated each time.
     */
    @Bean
    @Scope("prototype")
    public BoardReader boardReader() {
        try {
            // The cast is reached only after the class lookup succeeded; importOsgiService is
            // given the Class object found by name.
            return new JswBoardReaderImpl((RapidViewService) OsgiServices.importOsgiService(rapidViewServiceClass()));
        } catch (ClassNotFoundException e) {
            // Only a failed class lookup leads to the no-op reader; an exception thrown by
            // importOsgiService itself propagates to the caller.
            return BoardReader.NOOP;
        }
    }

    /**
     * Same prototype-scoped pattern as boardReader, giving each request a fresh counter or its
     * no-op.
     */
    @Bean
    @Scope("prototype")
    public BoardCounter boardCounter() {
        try {
            // As with the reader, the service is imported anew for each counter created.
            return new JswBoardCounterImpl((RapidViewService) OsgiServices.importOsgiService(rapidViewServiceClass()));
        } catch (ClassNotFoundException e) {
            return BoardCounter.NOOP;
        }
    }

    /** Whether Jira Software, and so its board service, is installed. */
    public boolean isJswEnabled() {
        try {
            // The returned class is discarded; only whether the lookup throws matters.
            rapidViewServiceClass();
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // RapidViewService is only importable when Jira Software is installed.
    private static Class<?> rapidViewServiceClass() throws ClassNotFoundException {
        // Passing false loads the class without initialising it, and using this class's loader
        // limits the check to classes that loader can see.
        return Class.forName(
                "com.atlassian.greenhopper.service.rapid.view.RapidViewService",
                false,
                JiraOsgiServiceImports.class.getClassLoader());
    }
}
