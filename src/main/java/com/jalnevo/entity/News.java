package com.jalnevo.entity;

/**
 * One item of the news feed. Field names are single words, so they read the same with plain Gson
 * and with Gson's lower-case-with-underscores naming.
 */
public class News {

    public enum NewsStatus {
        NEW,
        UNREAD,
        READ
    }

    private String id;
    private String title;
    private String link;
    private String published;
    private NewsStatus status = NewsStatus.NEW;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public NewsStatus getStatus() {
        return status;
    }

    public void setStatus(NewsStatus status) {
        this.status = status;
    }
}
