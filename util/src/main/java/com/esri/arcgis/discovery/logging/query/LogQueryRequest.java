package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

/** Log records between two times (null: open), at or above a level, matching a filter, at most pageSize of them. */
public class LogQueryRequest {
    private final Long startTime;
    private final Long endTime;
    private final Level level;
    private final LogQueryFilter filter;
    private final Integer pageSize;
    private final boolean oldestFirst;

    public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter, Integer pageSize,
                           boolean oldestFirst) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.level = level;
        this.filter = filter;
        this.pageSize = pageSize;
        this.oldestFirst = oldestFirst;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Level getLevel() {
        return level;
    }

    public LogQueryFilter getFilter() {
        return filter;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public boolean isOldestFirst() {
        return oldestFirst;
    }
}
