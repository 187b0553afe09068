package com.pspdfkit.configuration.forms;

/*
 * Stand-in for the orientation of the PDF kit's signature picker (its renderer UI is not rebuilt): only the type the signature options keep;
 * no value is named by the project's code.
 */
public enum SignaturePickerOrientation {
}
