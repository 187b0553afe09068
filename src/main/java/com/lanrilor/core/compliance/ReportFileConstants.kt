package com.lanrilor.core.compliance

/*
 * Constant values for managing compliance reports
 */

/** Maximum number of stored lines */
const val MAX_REPORT_LINES = 30

/** Reporting file name */
const val CURRENT_REPORT_FILE = "currentReport.txt"

/** Archive file name */
const val ARCHIVE_FILE = "archive.txt"

/** Subfolder for report storage */
const val REPORTS_DIR = "compliance_reports"
