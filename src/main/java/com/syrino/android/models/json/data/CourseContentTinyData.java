/*
 * Holds one table-of-contents row read by Gson, and the type strings decide which of the section,
 * lesson, overview and video checks is true. The nested lessons and the expanded flag are
 * transient, so Gson neither writes nor reads them. Toggling a section flips its flag and copies
 * the new state into the isVisible flag of each lesson nested under it.
 */
package com.syrino.android.models.json.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a course's table of contents: a section, a lesson or the overview. Sections hold the
 * lessons that follow them (CourseContent nests them) and keep their expanded state.
 */
public class CourseContentTinyData implements Serializable
{
    public long   id;
    @SerializedName("parent_id") public long parentId;
    public String title = "";
    public String type = "";
    @SerializedName("content_type") public String contentType = "";
    @SerializedName("prompt_type") public String promptType = "";
    @SerializedName("is_visible") public boolean isVisible = true;
    @SerializedName("preview_enabled") public boolean previewEnabled;

    /**
     * getNestedLessons creates this list on first use, so it stays null until then; callers go
     * through the getter rather than this field.
     */
    private transient List<CourseContentTinyData> nestedLessons;
    /**
     * Starts true, so the first toggle collapses the section.
     */
    private transient boolean expanded = true;

    public List<CourseContentTinyData> getNestedLessons()
    {
        if (nestedLessons == null) nestedLessons = new ArrayList<>();
        return nestedLessons;
    }

    public boolean isSection()
    {
        return "section".equals(type);
    }

    public boolean isLesson()
    {
        return "lesson".equals(type);
    }

    public boolean isOverview()
    {
        return "overview".equals(type);
    }

    public boolean isVideo()
    {
        return "video".equals(contentType);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void toggleExpansion()
    {
        expanded = !expanded;
        // Example: an expanded section holding two lessons becomes collapsed, and both lessons get
        // isVisible false; a second toggle sets them back to true.
        for (CourseContentTinyData lesson : getNestedLessons()) lesson.isVisible = expanded;
    }

    public boolean hasChildren()
    {
        return !getNestedLessons().isEmpty();
    }

    public int getChildrenCount()
    {
        return getNestedLessons().size();
    }
}
