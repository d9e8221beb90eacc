/*
 * Maps each project id to its category's id and name. It first loads category names through
 * ProjectManager, then streams project-to-category link rows from the entity store. Where a
 * project has several links, one category is chosen, and names are then joined onto the ids in an
 * unmodifiable map.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.ProjectCategoryRef;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.ofbiz.core.entity.EntityFieldMap;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.stereotype.Component;

@Component
public class ProjectCategoryReader {

    /**
     * These constants together select association rows that link a Project source node to a
     * ProjectCategory sink node under the ProjectCategory association type.
     */
    private static final String ASSOCIATION_ENTITY = "NodeAssociation";
    private static final String PROJECT_ENTITY = "Project";
    private static final String CATEGORY_ENTITY = "ProjectCategory";
    private static final String CATEGORY_ASSOCIATION_TYPE = "ProjectCategory";

    private final OfBizDelegator ofBizDelegator;
    private final ProjectManager projectManager;

    @Inject
    public ProjectCategoryReader(OfBizDelegator ofBizDelegator, ProjectManager projectManager) {
        this.ofBizDelegator = ofBizDelegator;
        this.projectManager = projectManager;
    }

    public Map<Long, ProjectCategoryRef> categoriesByProjectId() {
        Map<Long, String> namesById = new HashMap<>();
        for (ProjectCategory category : projectManager.getAllProjectCategories()) {
            namesById.put(category.getId(), category.getName());
        }

        Map<Long, Long> categoryIdByProjectId = new HashMap<>();
        // Try-with-resources closes the iterator, and only the two node id columns are fetched.
        try (OfBizListIterator iterator = ofBizDelegator.findListIteratorByCondition(
                ASSOCIATION_ENTITY,
                new EntityFieldMap(Map.of(
                        "sourceNodeEntity", PROJECT_ENTITY,
                        "sinkNodeEntity", CATEGORY_ENTITY,
                        "associationType", CATEGORY_ASSOCIATION_TYPE), EntityOperator.AND),
                null, List.of("sourceNodeId", "sinkNodeId"), null, null)) {
            GenericValue row;
            // next() returns null once the rows are used up.
            while ((row = iterator.next()) != null) {
                Long projectId = row.getLong("sourceNodeId");
                Long categoryId = row.getLong("sinkNodeId");
                if (projectId != null && categoryId != null) {
                    // A second link for the same project goes through preferred, so each project
                    // keeps one category.
                    categoryIdByProjectId.merge(projectId, categoryId, (a, b) -> preferred(a, b, namesById.keySet()));
                }
            }
        }

        Map<Long, ProjectCategoryRef> categories = new HashMap<>();
        categoryIdByProjectId.forEach((projectId, categoryId) ->
                categories.put(projectId, new ProjectCategoryRef(categoryId, namesById.get(categoryId))));
        return Map.copyOf(categories);
    }

    /**
     * Prefers the id of a known category; if both or neither are known, the smaller id wins. The
     * choice is therefore independent of row order: 7 unknown and 3 known gives 3, and 7 and 3
     * both known also gives 3.
     */
    private static long preferred(long a, long b, Set<Long> existing) {
        boolean aExists = existing.contains(a);
        boolean bExists = existing.contains(b);
        if (aExists != bExists) {
            return aExists ? a : b;
        }
        return Math.min(a, b);
    }
}
