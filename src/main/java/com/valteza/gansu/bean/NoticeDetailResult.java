/*
 * getNoticeById's answer: a notice's title, creation time, author and body.
 */
package com.valteza.gansu.bean;

public class NoticeDetailResult extends Result {
    public String title;
    public String createTime;
    public String author;
    /** HTML */
    public String body;
}
