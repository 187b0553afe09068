package com.pspdfkit.configuration.activity;

/*
 * Stand-in for the configuration of the PDF kit's PdfActivity (its renderer UI, not rebuilt):
 * only the type the activity listeners take.
 */
public class PdfActivityConfiguration {
}
