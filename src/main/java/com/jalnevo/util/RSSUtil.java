/*
 * Turns a feed XML string into a list of News items, one per entry element, by walking it event by
 * event with an XmlPullParser. A News object is opened at each entry start tag, filled from its
 * id, title, published and link children, and added to the list at the matching end tag. Published
 * dates are read with one resource-defined pattern in GMT and re-rendered with a second pattern in
 * the device time zone.
 */
package com.jalnevo.util;

import android.content.Context;
import android.util.Xml;

import com.jalnevo.entity.News;
import com.calnotor.R;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * RSSFeed Util
 *
 */
public class RSSUtil {

    /**
     * TAG_ENTRY MEMBER
     */
    private static final String TAG_ENTRY = "entry";

    /**
     * TAG_LINK MEMBER
     */
    private static final String TAG_LINK = "link";

    /**
     * ATTRIBUTE_HREF MEMBER
     */
    private static final String ATTRIBUTE_HREF = "href";

    /**
     * TAG_TITLE MEMBER
     */
    private static final String TAG_TITLE = "title";

    /**
     * TAG_ID MEMBER
     */
    private static final String TAG_ID = "id";

    /**
     * TAG_PUBLISHED MEMBER
     */
    private static final String TAG_PUBLISHED = "published";

    /**
     * STANDARD_TIME_ZONE MEMBER
     */
    private static final String STANDARD_TIME_ZONE = "GMT";

    /**
     * Parse rss News
     *
     * @param rssData rss xml string
     * @return news list
     */
    public static List<News> parseRssNews(Context context, String rssData) throws XmlPullParserException, IOException, ParseException {

        ArrayList<News> list = new ArrayList<>();

        // A null input yields an empty list rather than an exception.
        if (rssData == null) {
            return list;
        }

        // Feed timestamps are read as GMT while the display formatter below uses the device zone,
        // so any time of day in the output is shifted by the device's offset from GMT.
        SimpleDateFormat parserFormatter = new SimpleDateFormat(context.getString(R.string.parser_news_date), Locale.getDefault());
        parserFormatter.setTimeZone(TimeZone.getTimeZone(STANDARD_TIME_ZONE));
        SimpleDateFormat showFormat = new SimpleDateFormat(context.getString(R.string.formatter_news_date), Locale.getDefault());
        showFormat.setTimeZone(TimeZone.getDefault());

        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(new StringReader(rssData));

        int eventType = xmlPullParser.getEventType();
        News news = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = xmlPullParser.getName();
                    if (tag.equals(TAG_ENTRY)) {
                        news = new News();
                    } else {
                        // Tags seen outside an entry, such as a feed-level title or id, reach this
                        // break and are skipped.
                        if (news == null) {
                            break;
                        }
                        if (tag.equals(TAG_ID)) {
                            // nextText consumes the element's text and leaves the parser on its
                            // end tag, so the next() at the bottom moves past it; a repeated id or
                            // title overwrites the earlier value.
                            news.setId(xmlPullParser.nextText());
                        } else if (tag.equals(TAG_TITLE)) {
                            news.setTitle(xmlPullParser.nextText());
                        } else if (tag.equals(TAG_PUBLISHED)) {
                            String publishedStr = xmlPullParser.nextText();
                            // A date that does not match the parse pattern throws ParseException
                            // out of the method, so no list is returned.
                            Date date = parserFormatter.parse(publishedStr);
                            news.setPublished(showFormat.format(date));
                        } else if (tag.equals(TAG_LINK)) {
                            // Only the href attribute of a link is kept; if an entry has several
                            // link elements, the last one read wins.
                            for (int i = 0; i < (xmlPullParser.getAttributeCount()); i++) {
                                String attr = xmlPullParser.getAttributeName(i);
                                if (attr.equals(ATTRIBUTE_HREF)) {
                                    news.setLink(xmlPullParser.getAttributeValue(i));
                                    break;
                                }
                            }


                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Storing the item and clearing news keeps stray tags after the entry from
                    // writing into it.
                    if (xmlPullParser.getName().equals(TAG_ENTRY)) {
                        list.add(news);
                        news = null;
                    }
                    break;
            }
            eventType = xmlPullParser.next();
        }
        return list;
    }
}
