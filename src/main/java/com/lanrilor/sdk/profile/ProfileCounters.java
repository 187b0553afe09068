package com.lanrilor.sdk.profile;

/**
 * Mutable paging counters with no range checks in the setters. Before any setter runs, currentPage
 * is -1 and pageCount and pageSize are 0.
 */
public class ProfileCounters
{
    private int pageCount;
    private int currentPage;
    private int pageSize;

    public ProfileCounters()
    {
        currentPage = -1;
        pageCount = 0;
        pageSize = 0;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

}
