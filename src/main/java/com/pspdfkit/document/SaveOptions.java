package com.pspdfkit.document;

/**
 * How a document is to be saved, handed to the document listeners before a save.
 */
public final class SaveOptions {
}
