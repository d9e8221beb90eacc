/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequest;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface RapidViewService {
    ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user);

    ServiceOutcome<Page<RapidView>> getRapidViews(ApplicationUser user, PageRequest pageRequest, RapidViewQuery query);
}
