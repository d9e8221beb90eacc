/*
 * Builds a neighbour index over project reports and answers, for one project at a time, which
 * other projects it depends on and why. The constructor sorts reports by project key, gives each a
 * position, then gathers projects that share a scheme (type plus id) or a board id into resource
 * groups, and registers each group with every member. A query unions the positions of the source's
 * qualifying groups with its own issue-link targets. It then builds one dependency per neighbour,
 * splitting its reasons into qualifying and unqualified against the optional thresholds.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.Board;
import com.atlassian.dependencyinsights.jira.report.ProjectDependency;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Neighbour lookup over project reports, connecting projects through issue links, shared schemes and
 * shared boards.
 */
public final class DependencyGraph
{
    private final List<ProjectReport> projects;

    // Position of each project in the sorted list, by project id.
    private final Map<Long, Integer> positions = new HashMap<>();

    /**
     * Indexed by position: the resource groups each project belongs to, filled only through
     * ResourceGroup.add.
     */
    private final List<List<ResourceGroup>> resourcesByProject = new ArrayList<>();

    public DependencyGraph(List<ProjectReport> reports)
    {
        // Sort once so every dependencies() call returns a stably-ordered list.
        this.projects = reports.stream()
                .sorted(Comparator.comparing(ProjectReport::projectKey))
                .toList();
        // Must run before indexResources, because ResourceGroup.add appends to the per-position
        // lists created here.
        indexProjects();
        indexResources();
    }

    private void indexProjects()
    {
        for (int position = 0; position < projects.size(); position++)
        {
            positions.put(projects.get(position).projectId(), position);
            resourcesByProject.add(new ArrayList<>());
        }
    }

    private void indexResources()
    {
        // Kept across all positions so that a second project naming the same scheme or board joins
        // the existing group instead of starting a new one.
        Map<SchemeKey, ResourceGroup> schemes = new HashMap<>();
        Map<Long, ResourceGroup> boards = new HashMap<>();
        for (int position = 0; position < projects.size(); position++)
        {
            indexSharedSchemes(position, schemes);
            indexBoards(position, boards);
        }
    }

    private void indexSharedSchemes(int position, Map<SchemeKey, ResourceGroup> schemes)
    {
        for (Map.Entry<SharedSchemeType, SharedScheme> scheme : projects.get(position).sharedSchemes().entrySet())
        {
            // Schemes are keyed by type as well as id, so equal ids under different types stay
            // separate groups; the group's strength comes from the first project that names it,
            // and a boardId of 0 is just filler for scheme groups.
            schemes.computeIfAbsent(new SchemeKey(scheme.getKey(), scheme.getValue().id()),
                    ignored -> new ResourceGroup(scheme.getKey(), 0, scheme.getValue().strength()))
                    .add(position);
        }
    }

    private void indexBoards(int position, Map<Long, ResourceGroup> boards)
    {
        for (Board board : projects.get(position).boards())
        {
            // A null scheme type marks the group as a board, which qualifies and
            // ReasonReferences.add use to pick board thresholds and the board list.
            boards.computeIfAbsent(board.id(), ignored -> new ResourceGroup(null, board.id(), board.strength()))
                    .add(position);
        }
    }

    /**
     * Returns the full, unthresholded relationship set for a single project — every linked project and
     * every project sharing a scheme or board with it, with no edge dropped for being weak.
     *
     * @param project the project whose neighbours to list; must be one of the reports this graph was
     *                built from
     * @return every project connected to {@code project}, unfiltered by connection strength, in stable
     *         (project-key) order
     */
    public List<ProjectDependency> dependencies(ProjectReport project)
    {
        return dependencies(project, null);
    }

    /**
     * As {@link #dependencies(ProjectReport)}, but a non-null {@code thresholds} limits the neighbour walk
     * to connections that clear them.
     */
    public List<ProjectDependency> dependencies(ProjectReport project, DependencyThresholds thresholds)
    {
        // Unboxing throws a NullPointerException when the project was not among the reports this
        // graph was built from, and Collectors.toMap throws if two linked entries share a project
        // id.
        int source = positions.get(project.projectId());
        Map<Long, ProjectReport.LinkedProject> linkedProjects = project.linkedProjects().stream().collect(Collectors.toMap(
                ProjectReport.LinkedProject::projectId, linked -> linked));
        BitSet neighbors = neighbors(project, thresholds);
        List<ProjectDependency> result = new ArrayList<>(neighbors.cardinality());
        for (int target = neighbors.nextSetBit(0); target >= 0; target = neighbors.nextSetBit(target + 1))
        {
            ProjectReport.LinkedProject link = linkedProjects.get(projects.get(target).projectId());
            result.add(dependencyTo(source, target, link, thresholds));
        }
        return List.copyOf(result);
    }

    /// Returns the projects connected to `source`.
    ///
    /// Resources are walked before the issue links stored on `source`, and a qualifying resource shared
    /// by every project returns immediately.
    private BitSet neighbors(ProjectReport source, DependencyThresholds thresholds)
    {
        int sourcePosition = positions.get(source.projectId());
        BitSet neighbors = new BitSet();
        for (ResourceGroup resource : resourcesByProject.get(sourcePosition))
        {
            // With null thresholds every group qualifies, even one of zero strength, so it still
            // adds neighbours here although dependencyTo lists no reason for it.
            if (!resource.qualifies(thresholds))
            {
                continue;
            }
            neighbors.or(resource.members);
            // A group holding every project has already set every position, so further walking
            // cannot add anything; with four projects sharing one scheme, the result is the other
            // three.
            if (resource.size == projects.size())
            {
                neighbors.clear(sourcePosition);
                return neighbors;
            }
        }
        for (ProjectReport.LinkedProject linkedProject : source.linkedProjects())
        {
            // Issue links bypass the group walk, so threshold them here.
            if (thresholds != null && linkedProject.strength() < thresholds.issueLinks())
            {
                continue;
            }
            // Link targets outside this graph have no position and are dropped.
            Integer targetPosition = positions.get(linkedProject.projectId());
            if (targetPosition != null)
            {
                neighbors.set(targetPosition);
            }
        }
        // Groups always contain the source itself, so its own bit is cleared last.
        neighbors.clear(sourcePosition);
        return neighbors;
    }

    private ProjectDependency dependencyTo(int source, int target, ProjectReport.LinkedProject link,
            DependencyThresholds thresholds)
    {
        ReasonReferences qualifying = new ReasonReferences();
        ReasonReferences unqualified = new ReasonReferences();
        if (link != null)
        {
            // Without thresholds the link always qualifies; with an issue-link threshold of 3, a
            // link of strength 2 is reported only as unqualified.
            ReasonReferences reasons = thresholds == null || link.strength() >= thresholds.issueLinks()
                    ? qualifying : unqualified;
            reasons.issueLinks = true;
        }
        for (ResourceGroup resource : resourcesByProject.get(source))
        {
            // Only groups that also contain the target can explain this edge, and groups of zero
            // or negative strength give no reason either way.
            if (!resource.members.get(target) || resource.strength <= 0.0)
            {
                continue;
            }
            ReasonReferences reasons = resource.qualifies(thresholds) ? qualifying : unqualified;
            reasons.add(resource);
        }
        ProjectReport targetProject = projects.get(target);
        return new ProjectDependency(targetProject.projectId(), targetProject.projectKey(),
                targetProject.projectName(), qualifying.issueLinks,
                List.copyOf(qualifying.sharedSchemes), List.copyOf(qualifying.sharedBoards),
                unqualified.toUnqualified());
    }

    /**
     * Collects the reasons for one edge; one instance gathers those that clear the thresholds and
     * another those that fall short.
     */
    private static final class ReasonReferences
    {
        private boolean issueLinks;
        private final EnumSet<SharedSchemeType> sharedSchemes = EnumSet.noneOf(SharedSchemeType.class);
        private final List<Long> sharedBoards = new ArrayList<>();

        private void add(ResourceGroup group)
        {
            if (group.schemeType != null)
            {
                sharedSchemes.add(group.schemeType);
            }
            else
            {
                sharedBoards.add(group.boardId);
            }
        }

        private ProjectDependency.Unqualified toUnqualified()
        {
            // Returns null when every reason qualified, so callers see no unqualified part at all.
            return issueLinks || !sharedSchemes.isEmpty() || !sharedBoards.isEmpty()
                    ? new ProjectDependency.Unqualified(issueLinks, List.copyOf(sharedSchemes), List.copyOf(sharedBoards))
                    : null;
        }
    }

    /**
     * Not static, because add registers the group in the enclosing graph's resourcesByProject.
     */
    private final class ResourceGroup
    {
        private final SharedSchemeType schemeType;
        private final long boardId;
        private final BitSet members = new BitSet();
        /**
         * Counts distinct members and is compared with the project count in neighbors.
         */
        private int size;
        private final double strength;

        private ResourceGroup(SharedSchemeType schemeType, long boardId, double strength)
        {
            this.schemeType = schemeType;
            this.boardId = boardId;
            this.strength = strength;
        }

        /**
         * Because && binds tighter than ||, null thresholds accept any group; otherwise the
         * strength must be positive and at least the board or scheme threshold, so a scheme of 0.4
         * against a scheme threshold of 0.5 fails.
         */
        private boolean qualifies(DependencyThresholds thresholds)
        {
            return thresholds == null || strength > 0.0
                    && strength >= (schemeType == null ? thresholds.boards() : thresholds.schemes());
        }

        private void add(int project)
        {
            // A project naming the same board or scheme twice is counted and registered once,
            // keeping size equal to the number of set bits.
            if (!members.get(project))
            {
                members.set(project);
                size++;
                resourcesByProject.get(project).add(this);
            }
        }
    }
}
