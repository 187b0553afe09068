package app.callback

/**
 * The app's Google Workspace client, kept by IxraRiaSdk.
 */
interface GSuiteClient
