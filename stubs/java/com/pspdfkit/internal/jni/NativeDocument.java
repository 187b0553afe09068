package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls. The PDF work is handed on to pdfbox.
 */

import android.graphics.RectF;

import com.pspdfkit.utils.Size;

import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.text.PDFTextStripperByArea;

import java.awt.geom.Rectangle2D;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class NativeDocument {
    private byte[] data;

    private NativeDocument(byte[] data) {
        this.data = data;
    }

    /** Opens a PDF held in memory; fails when the data is not a readable PDF. */
    public static NativeDocument open(byte[] data) throws IOException {
        PDDocument.load(data).close();
        return new NativeDocument(data.clone());
    }

    public synchronized byte[] getData() {
        return data.clone();
    }

    synchronized void setData(byte[] data) {
        this.data = data.clone();
    }

    synchronized PDDocument load() throws IOException {
        return PDDocument.load(data);
    }

    /** The document's terminal form fields, in the order of the form's field tree. */
    public ArrayList<NativeFormField> getFormFields() throws IOException {
        ArrayList<NativeFormField> fields = new ArrayList<>();
        try (PDDocument document = load()) {
            PDAcroForm form = document.getDocumentCatalog().getAcroForm();
            if (form == null) {
                return fields;
            }
            for (PDField field : form.getFieldTree()) {
                if (field instanceof PDTerminalField) {
                    List<NativeFormField.Widget> widgets = new ArrayList<>();
                    for (PDAnnotationWidget widget : ((PDTerminalField) field).getWidgets()) {
                        COSObjectKey key = document.getDocument().getKey(widget.getCOSObject());
                        PDRectangle box = widget.getRectangle();
                        widgets.add(new NativeFormField.Widget(pageIndex(document, widget), key != null ? (int) key.getNumber() : -1,
                                box != null ? new RectF(box.getLowerLeftX(), box.getUpperRightY(), box.getUpperRightX(), box.getLowerLeftY()) : new RectF()));
                    }
                    fields.add(new NativeFormField(this, field.getFullyQualifiedName(), field instanceof PDSignatureField, widgets));
                }
            }
        }
        return fields;
    }

    /**
     * The page's label from the document's page labels (e.g. "iv"); without one, the page number when substituted,
     * else null.
     */
    public String getPageLabel(int pageIndex, boolean substituteWithPlainLabel) throws IOException {
        try (PDDocument document = load()) {
            PDPageLabels labels = document.getDocumentCatalog().getPageLabels();
            String[] byIndex = labels != null ? labels.getLabelsByPageIndices() : null;
            if (byIndex != null && pageIndex < byIndex.length && byIndex[pageIndex] != null) {
                return byIndex[pageIndex];
            }
        }
        return substituteWithPlainLabel ? String.valueOf(pageIndex + 1) : null;
    }

    /**
     * The text inside the rectangle of the page (PDF coordinates: origin at the bottom left, top above bottom),
     * trimmed; "" when the page has none there.
     */
    public String getTextInRect(int pageIndex, float left, float top, float right, float bottom) {
        try (PDDocument document = load()) {
            PDPage page = document.getPage(pageIndex);
            float height = page.getMediaBox().getHeight();
            PDFTextStripperByArea stripper = new PDFTextStripperByArea();
            stripper.addRegion("markup", new Rectangle2D.Float(left, height - top, right - left, top - bottom));
            stripper.extractRegions(page);
            return stripper.getTextForRegion("markup").trim();
        } catch (IOException e) {
            throw new IllegalStateException("The page's text can't be read.", e);
        }
    }

    /** Index of the page that shows the widget: its /P entry, else the page whose annotations hold it; -1 for none. */
    private static int pageIndex(PDDocument document, PDAnnotationWidget widget) throws IOException {
        PDPage page = widget.getPage();
        if (page != null) {
            return document.getPages().indexOf(page);
        }
        for (int i = 0; i < document.getNumberOfPages(); i++) {
            for (PDAnnotation annotation : document.getPage(i).getAnnotations()) {
                if (annotation.getCOSObject() == widget.getCOSObject()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Digest of the document bytes the ranges (offset, length pairs) name. */
    public byte[] getHashForRange(List<Long> byteRange, NativeHashAlgorithm hashAlgorithm) throws NoSuchAlgorithmException {
        String name = CmsSignatures.digestName(hashAlgorithm);
        MessageDigest digest = MessageDigest.getInstance(name.startsWith("SHA") && !name.contains("-") ? "SHA-" + name.substring(3) : name);
        byte[] bytes = getData();
        for (int i = 0; i + 1 < byteRange.size(); i += 2) {
            digest.update(bytes, byteRange.get(i).intValue(), byteRange.get(i + 1).intValue());
        }
        return digest.digest();
    }

    public int getPageCount() {
        try (PDDocument document = load()) {
            return document.getNumberOfPages();
        } catch (IOException e) {
            throw new IllegalStateException("The document can't be read.", e);
        }
    }

    /** Width and height of the page as shown, in PDF points: its crop box, turned by the page's rotation. */
    public Size getPageSize(int pageIndex) {
        try (PDDocument document = load()) {
            PDPage page = document.getPage(pageIndex);
            PDRectangle box = page.getCropBox();
            return page.getRotation() % 180 == 0 ? new Size(box.getWidth(), box.getHeight()) : new Size(box.getHeight(), box.getWidth());
        } catch (IOException e) {
            throw new IllegalStateException("The page can't be read.", e);
        }
    }

    /** Whether the document reads right to left (its viewer preferences' direction R2L). */
    public boolean isRightToLeft() {
        try (PDDocument document = load()) {
            PDViewerPreferences preferences = document.getDocumentCatalog().getViewerPreferences();
            return preferences != null && PDViewerPreferences.READING_DIRECTION.R2L.toString().equals(preferences.getReadingDirection());
        } catch (IOException e) {
            throw new IllegalStateException("The document can't be read.", e);
        }
    }
}
