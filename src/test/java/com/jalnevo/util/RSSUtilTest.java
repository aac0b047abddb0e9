/*
 * Feeds the news feed stub through RSSUtil.parseRssNews and checks the News items it yields, field
 * by field. A second test checks that a single unreadable published date makes the whole call
 * throw.
 */
package com.jalnevo.util;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.jalnevo.entity.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RSSUtilTest {

    @Test
    public void feedOfTheNewsStandInBecomesNewItems() throws Exception {
        // Pins the default zone to UTC so that expected day strings such as 2026/12/01 do not
        // shift with the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The path is relative to the working directory the tests run in.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/news-server/feed.xml")), StandardCharsets.UTF_8);

        List<News> news = RSSUtil.parseRssNews(RuntimeEnvironment.getApplication(), feed);

        assertEquals(2, news.size());
        News first = news.get(0);
        assertEquals("urn:news:2026-12-01", first.getId());
        assertEquals("Timelapse export is faster", first.getTitle());
        assertEquals("https://localhost:8443/news/2026-12-01.html", first.getLink());
        assertEquals("2026/12/01", first.getPublished());
        assertEquals(News.NewsStatus.NEW, first.getStatus());
        assertEquals("2026/11/15", news.get(1).getPublished());
    }

    /**
     * The only entry has an id but a published value that is no date, and the ParseException must
     * escape parseRssNews.
     */
    @Test(expected = ParseException.class)
    public void badPublishedDateFailsTheFeed() throws Exception {
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><id>a</id>"
                + "<published>yesterday</published></entry></feed>";
        RSSUtil.parseRssNews(RuntimeEnvironment.getApplication(), feed);
    }
}
