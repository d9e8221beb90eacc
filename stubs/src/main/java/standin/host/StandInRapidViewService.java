/* Stand-in for Jira Software's board service: the data file's boards, all visible to every user. */
package standin.host;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequest;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.view.RapidViewQuery;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * Holds one fixed copy of the boards; a page clamps start and limit to the list, so start 5 with
 * limit 10 over 8 boards gives boards 5 to 7 with a total of 8.
 */
final class StandInRapidViewService implements RapidViewService {
    private final List<RapidView> boards;

    StandInRapidViewService(List<? extends RapidView> boards) {
        this.boards = List.copyOf(boards);
    }

    @Override
    public ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user) {
        return new ServiceOutcome<>(boards, List.of());
    }

    @Override
    public ServiceOutcome<Page<RapidView>> getRapidViews(ApplicationUser user, PageRequest pageRequest, RapidViewQuery query) {
        final int from = (int) Math.min(Math.max(pageRequest.start(), 0), boards.size());
        final int to = (int) Math.min((long) from + Math.max(pageRequest.limit(), 0), boards.size());
        return new ServiceOutcome<>(new Page<>(boards.subList(from, to), boards.size()), List.of());
    }
}
