package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls. The PDF work is handed on to pdfbox.
 */

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.graphics.RectF;

public final class NativeFormField {
    private final NativeDocument document;
    private final String fullyQualifiedName;
    private final boolean signatureField;
    private final List<Widget> widgets;

    NativeFormField(NativeDocument document, String fullyQualifiedName, boolean signatureField, List<Widget> widgets) {
        this.document = document;
        this.fullyQualifiedName = fullyQualifiedName;
        this.signatureField = signatureField;
        this.widgets = widgets;
    }

    /** Where the field shows: one widget annotation on a page, by its object number, bounds in PDF coordinates. */
    public static final class Widget {
        public final int pageIndex;
        public final int objectNumber;
        public final RectF bounds;

        Widget(int pageIndex, int objectNumber, RectF bounds) {
            this.pageIndex = pageIndex;
            this.objectNumber = objectNumber;
            this.bounds = bounds;
        }
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    public NativeDocument getDocument() {
        return document;
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public boolean isSignatureField() {
        return signatureField;
    }

    private PDSignature readSignature() {
        try (PDDocument pdf = document.load()) {
            PDField field = pdf.getDocumentCatalog().getAcroForm().getField(fullyQualifiedName);
            return field instanceof PDSignatureField ? ((PDSignatureField) field).getSignature() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The field's flags (/Ff), 0 when it can't be read. */
    public int getFieldFlags() {
        try (PDDocument pdf = document.load()) {
            PDField field = pdf.getDocumentCatalog().getAcroForm().getField(fullyQualifiedName);
            return field != null ? field.getFieldFlags() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Whether the field holds a signature value. */
    public boolean isSigned() {
        return readSignature() != null;
    }

    /** The /ByteRange of the field's signature, or null when it holds none. */
    public ArrayList<Long> getSignatureByteRange() {
        PDSignature signature = readSignature();
        if (signature == null) {
            return null;
        }
        ArrayList<Long> range = new ArrayList<>();
        for (int value : signature.getByteRange()) {
            range.add((long) value);
        }
        return range;
    }

    /** Drops the field's signature value from the document held in memory. */
    public void removeDigitalSignature() {
        try (PDDocument pdf = document.load()) {
            PDField field = pdf.getDocumentCatalog().getAcroForm().getField(fullyQualifiedName);
            if (field == null) {
                return;
            }
            field.getCOSObject().removeItem(COSName.V);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            document.setData(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Could not remove the signature of " + fullyQualifiedName, e);
        }
    }

    /** Ink annotations come from the renderer, which this stand-in does not have: always empty. */
    public ArrayList<Integer> getOverlappingInkSignatureIds(int widgetObjectId) {
        return new ArrayList<>();
    }
}
