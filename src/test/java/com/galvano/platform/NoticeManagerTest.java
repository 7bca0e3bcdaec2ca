/*
 * Feeds NoticeManager JSON answers and checks which notices getNotices then lists and what
 * NoticeRepository stores. visibleIdx and visible read the manager's current list.
 * setDBInvisibleNotice records that a user hid or closed a notice. The next addNotices applies
 * that record, the per-notice frequency count and the removal of rows no longer listed.
 */
package com.galvano.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.notice.model.Notice;
import com.galvano.platform.notice.model.NoticeManager;
import com.galvano.platform.notice.model.NoticeRepository;
import com.galvano.platform.notice.model.NoticeType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager is process-wide and keeps every notice it was given, so each test uses idx values
 * of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {

    private final NoticeManager manager = NoticeManager.getInstance();

    @Before
    public void initialize() {
        Galvano.initialize(RuntimeEnvironment.getApplication());
    }

    private static List<Integer> visibleIdx() {
        List<Integer> idx = new ArrayList<Integer>();
        for (Notice notice : NoticeManager.getInstance().getNotices()) {
            idx.add(notice.getIdx());
        }
        return idx;
    }

    /**
     * Null when the idx is not in the current list, so the chained getters in the tests throw if
     * an expected notice is missing.
     */
    private static Notice visible(int idx) {
        for (Notice notice : NoticeManager.getInstance().getNotices()) {
            if (notice.getIdx() == idx) {
                return notice;
            }
        }
        return null;
    }

    @Test
    public void eachTypeIsReadFromItsOwnPartOfTheAnswer() throws Exception {
        // info is one object and the other three keys are arrays. Calling addNotices once per
        // NoticeType with the whole answer checks that each type picks out only its own part.
        JSONObject answer = new JSONObject("{"
                + "\"info\":{\"idx\":101,\"title\":\"Maintenance\",\"content\":\"tonight\",\"platform\":0},"
                + "\"notice\":[{\"idx\":102,\"title\":\"News\",\"frequency\":true,\"frequency_time\":2,\"platform\":1},"
                + "{\"idx\":103,\"title\":\"iOS only\",\"platform\":2}],"
                + "\"imageNotice\":[{\"idx\":104,\"image_path\":\"a.png\",\"image_path2\":\"b.png\"}],"
                + "\"banner\":[{\"idx\":105,\"banner_path\":\"banner.png\"}]}");
        for (NoticeType type : NoticeType.values()) {
            manager.addNotices(type, answer);
        }

        List<Integer> idx = visibleIdx();
        // Notices with platform 0 and 1 are listed, while 103, with platform 2, is expected to
        // stay out.
        assertTrue(idx.containsAll(java.util.Arrays.asList(101, 102, 104, 105)));
        assertFalse(idx.contains(103));
        assertEquals("tonight", visible(101).getContent());
        assertEquals(NoticeType.URGENCY_NOTICE.getType(), visible(101).getNoticeType());
        // frequency_time becomes the notice's frequency count, 2 here.
        assertEquals(2, visible(102).getFrequencyCount());
        assertEquals("b.png", visible(104).getImagePathOption());
        assertEquals("banner.png", visible(105).getBannerPath());
    }

    @Test
    public void aNoticeHiddenForTodayStaysHiddenAndAClosedOneComesBack() throws Exception {
        JSONObject answer = new JSONObject("{\"notice\":[{\"idx\":201},{\"idx\":202}]}");
        manager.addNotices(NoticeType.NOTICE, answer);

        // true hides the notice for today and false closes it; both calls are expected to return
        // true.
        assertTrue(manager.setDBInvisibleNotice(visible(201), true));
        assertTrue(manager.setDBInvisibleNotice(visible(202), false));
        // The reload applies both records: 201 stays hidden while the closed 202 is listed again.
        manager.addNotices(NoticeType.NOTICE, answer);

        assertFalse(visibleIdx().contains(201));
        assertTrue(visibleIdx().contains(202));
        assertEquals("2000-01-01", NoticeRepository.getNotice(202).getUpdateTime());
    }

    @Test
    public void aFrequencyNoticeShowsUntilItsCountIsReached() throws Exception {
        // With frequency_time 2, the notice can be closed twice before it stops showing.
        JSONObject answer = new JSONObject("{\"imageNotice\":[{\"idx\":301,\"frequency\":true,\"frequency_time\":2}]}");
        manager.addNotices(NoticeType.IMAGE_NOTICE, answer);

        // Trace: the first close and reload store count 1, below 2, so 301 is still listed. The
        // second close and reload store 2, which reaches the limit and removes it from the list.
        manager.setDBInvisibleNotice(visible(301), false);
        manager.addNotices(NoticeType.IMAGE_NOTICE, answer);
        assertEquals(1, NoticeRepository.getNotice(301).getFrequencyCount());
        assertTrue(visibleIdx().contains(301));

        manager.setDBInvisibleNotice(visible(301), false);
        manager.addNotices(NoticeType.IMAGE_NOTICE, answer);
        assertEquals(2, NoticeRepository.getNotice(301).getFrequencyCount());
        assertFalse(visibleIdx().contains(301));
    }

    @Test
    public void aRecordedFrequencyNoticeKeepsTheServersCountThroughAnotherTypesLoad() throws Exception {
        manager.addNotices(NoticeType.NOTICE, new JSONObject("{\"notice\":[{\"idx\":501,\"frequency\":true,\"frequency_time\":3}]}"));

        manager.setDBInvisibleNotice(visible(501), false);
        // Loading BANNER with no banners still goes through the stored record of 501. The
        // repository holds the number of closes so far (1), while the listed notice keeps the
        // server's frequency_time of 3.
        manager.addNotices(NoticeType.BANNER, new JSONObject("{}"));

        assertEquals(1, NoticeRepository.getNotice(501).getFrequencyCount());
        assertEquals(3, visible(501).getFrequencyCount());
    }

    @Test
    public void storedRowsOfNoticesNoLongerListedAreDeleted() throws Exception {
        manager.addNotices(NoticeType.BANNER, new JSONObject("{\"banner\":[{\"idx\":401},{\"idx\":402}]}"));
        manager.setDBInvisibleNotice(visible(401), true);

        // The first load still holds 401 from before and hides it; the next one drops its row.
        manager.addNotices(NoticeType.BANNER, new JSONObject("{\"banner\":[{\"idx\":402}]}"));
        assertFalse(visibleIdx().contains(401));
        // Only after this second load is the row for 401 gone from the repository.
        manager.addNotices(NoticeType.BANNER, new JSONObject("{\"banner\":[{\"idx\":402}]}"));

        assertNull(NoticeRepository.getNotice(401));
    }
}
