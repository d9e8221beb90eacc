/*
 * Finds which configuration schemes each project uses and how many projects share each one, then
 * records that count per project in the analysis state. scan walks every scanned project, looks up
 * six scheme ids through the Jira managers and collects them in SharedResourceGroups, keyed by
 * scheme type and id. Only after that pass, in its own progress phase, does recordMeasurements
 * hand each project the size of its group. Cancellation is checked between projects and between
 * records and surfaces as InterruptedException.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldConfigurationScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class SharedProjectResourceScanner {
    /**
     * Id used for a project on the default workflow scheme or with no field configuration scheme,
     * so such projects group under one shared id per type.
     */
    private static final Long IMPLICIT_SCHEME_ID = 0L;

    private final WorkflowSchemeManager workflowSchemeManager;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final PrioritySchemeManager prioritySchemeManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final PermissionSchemeManager permissionSchemeManager;

    @Inject
    public SharedProjectResourceScanner(
            final WorkflowSchemeManager workflowSchemeManager,
            final IssueTypeSchemeManager issueTypeSchemeManager,
            final PrioritySchemeManager prioritySchemeManager,
            final IssueSecuritySchemeManager issueSecuritySchemeManager,
            final FieldLayoutManager fieldLayoutManager,
            final PermissionSchemeManager permissionSchemeManager) {
        this.workflowSchemeManager = workflowSchemeManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.prioritySchemeManager = prioritySchemeManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.permissionSchemeManager = permissionSchemeManager;
    }

    public void scan(final JiraDependencyAnalysisState state) throws InterruptedException {
        final SharedResourceGroups resources = new SharedResourceGroups();
        try (final AnalysisProgress progress = state.progressOf(AnalysisPhase.SCANNING_SHARED_PROJECT_RESOURCES)) {
            // Checking before any work lets a cancelled analysis stop without scanning anything.
            checkCanceled(progress);
            progress.update(0, "Scanning shared project resources");
            int scanned = 0;
            final int total = state.scannedProjects().size();
            for (final JiraDependencyAnalysisState.ScannedProject scannedProject :
                    state.scannedProjects().values()) {
                checkCanceled(progress);
                final Project project = scannedProject.project;
                // A null id from any lookup is ignored by addScheme, so that scheme type adds
                // nothing for the project.
                resources.addScheme(project, SharedSchemeType.WORKFLOW, workflowScheme(project));
                resources.addScheme(project, SharedSchemeType.ISSUE_TYPE, issueTypeScheme(project));
                resources.addScheme(project, SharedSchemeType.PRIORITY, priorityScheme(project));
                resources.addScheme(project, SharedSchemeType.SECURITY, issueSecuritySchemeManager.getSchemeIdFor(project));
                resources.addScheme(project, SharedSchemeType.FIELD_CONFIGURATION, fieldScheme(project));
                resources.addScheme(project, SharedSchemeType.PERMISSION, permissionSchemeManager.getSchemeIdFor(project));
                scanned++;
                // Progress is reported as projects done out of the number of scanned projects.
                progress.update(
                        scanned, total,
                        "Scanning shared project resources (" + scanned + " of " + total + " projects)");
            }
            progress.update(100, "Scanned shared project resources");
            // Catches a cancel that arrived during the last project, before the measurements phase
            // starts.
            checkCanceled(progress);
        }
        // Runs after the scanning progress is closed, so the two phases are reported one after the
        // other. It needs the complete groups, since each record uses a group's final size.
        resources.recordMeasurements(state);
    }

    private Long workflowScheme(final Project project) {
        final AssignableWorkflowScheme scheme = workflowSchemeManager.getWorkflowSchemeObj(project);
        // The default scheme is mapped to IMPLICIT_SCHEME_ID instead of its own id.
        return scheme.isDefault() ? IMPLICIT_SCHEME_ID : scheme.getId();
    }

    private Long issueTypeScheme(final Project project) {
        final FieldConfigScheme scheme = issueTypeSchemeManager.getConfigScheme(project);
        // When there is no issue type scheme this returns null, which leaves this type out for the
        // project.
        return scheme == null ? null : scheme.getId();
    }

    private Long priorityScheme(final Project project) {
        final FieldConfigScheme scheme = prioritySchemeManager.getScheme(project);
        return scheme == null ? null : scheme.getId();
    }

    private Long fieldScheme(final Project project) {
        final FieldConfigurationScheme scheme = fieldLayoutManager.getFieldConfigurationScheme(project);
        // Unlike issue types and priorities, a missing field configuration scheme counts as the
        // implicit one, so all such projects share it.
        return scheme == null ? IMPLICIT_SCHEME_ID : scheme.getId();
    }

    private static class SharedResourceGroups {
        /**
         * Holds project ids per scheme type and id; a set is used so a project is counted once per
         * scheme.
         */
        private final Map<SchemeKey, Set<Long>> projectIdsByScheme = new HashMap<>();
        /**
         * Number of distinct project and scheme pairs. This equals the number of records
         * recordMeasurements makes, so its progress ends exactly at total.
         */
        private int total;

        private void addScheme(final Project project, final SharedSchemeType type, final Long schemeId) {
            // HashSet.add returns false when the project is already in the group, so total grows
            // only for new pairs.
            if (schemeId != null
                    && projectIdsByScheme
                            .computeIfAbsent(new SchemeKey(type, schemeId), ignored -> new HashSet<>())
                            .add(project.getId())) {
                total++;
            }
        }

        private void recordMeasurements(final JiraDependencyAnalysisState state) throws InterruptedException {
            try (final AnalysisProgress progress = state.progressOf(AnalysisPhase.BUILDING_SHARED_PROJECT_DEPENDENCIES)) {
                progress.update(0, "Building shared project dependencies");
                int scanned = 0;
                for (final Map.Entry<SchemeKey, Set<Long>> entry : projectIdsByScheme.entrySet()) {
                    final Set<Long> projectIds = entry.getValue();
                    for (final long source : projectIds) {
                        // The count includes the project itself. Example: three projects on
                        // workflow scheme 10 each get a record with 3. A scheme used by one
                        // project is passed on with 1, which recordSharedScheme drops.
                        state.recordSharedScheme(source, entry.getKey().type(), entry.getKey().id(), projectIds.size());
                        scanned++;
                        progress.update(
                                scanned, total,
                                "Building shared project dependencies (" + scanned + " of " + total + ")");
                        // Checked after each record, so a cancel stops the phase between records
                        // and leaves through the try-with-resources.
                        checkCanceled(progress);
                    }
                }
                progress.update(100, "Built shared project dependencies");
            }
        }
    }

    private static void checkCanceled(final AnalysisProgress progress) throws InterruptedException {
        if (progress.isCanceled()) {
            throw new InterruptedException("Cancelled while resolving shared project resources");
        }
    }
}
