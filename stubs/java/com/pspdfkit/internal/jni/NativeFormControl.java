package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): the value side of a form
 * field (options, selection, export values), read from and written to the PDF held in memory
 * through pdfbox.
 */

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NativeFormControl {
    private final NativeFormField field;

    public NativeFormControl(NativeFormField field) {
        this.field = field;
    }

    private interface Change {
        void apply(PDField field) throws IOException;
    }

    private PDField read(PDDocument pdf) {
        return pdf.getDocumentCatalog().getAcroForm().getField(field.getFullyQualifiedName());
    }

    private void change(Change change) {
        try (PDDocument pdf = field.getDocument().load()) {
            change.apply(read(pdf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            field.getDocument().setData(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Could not change the form field " + field.getFullyQualifiedName(), e);
        }
    }

    /** The options of a choice field: display labels with their export values. */
    public ArrayList<NativeFormOption> getOptions() {
        ArrayList<NativeFormOption> options = new ArrayList<>();
        try (PDDocument pdf = field.getDocument().load()) {
            PDField choice = read(pdf);
            if (choice instanceof PDChoice) {
                List<String> labels = ((PDChoice) choice).getOptionsDisplayValues();
                List<String> values = ((PDChoice) choice).getOptionsExportValues();
                for (int i = 0; i < labels.size(); i++) {
                    options.add(new NativeFormOption(labels.get(i), i < values.size() ? values.get(i) : labels.get(i)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the form field " + field.getFullyQualifiedName(), e);
        }
        return options;
    }

    public void setOptions(ArrayList<NativeFormOption> options) {
        change(choice -> {
            List<String> values = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (NativeFormOption option : options) {
                values.add(option.getValue());
                labels.add(option.getLabel());
            }
            ((PDChoice) choice).setOptions(values, labels);
        });
    }

    public ArrayList<Integer> getSelectedIndexes() {
        try (PDDocument pdf = field.getDocument().load()) {
            PDField choice = read(pdf);
            return choice instanceof PDChoice ? new ArrayList<>(((PDChoice) choice).getSelectedOptionsIndex()) : new ArrayList<>();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the form field " + field.getFullyQualifiedName(), e);
        }
    }

    public void setSelectedIndexes(ArrayList<Integer> selectedIndexes) {
        change(choice -> ((PDChoice) choice).setSelectedOptionsIndex(selectedIndexes));
    }

    /** The value the button's widget at the index stands for; null when there is none. */
    public String getExportValue(int widgetIndex) {
        try (PDDocument pdf = field.getDocument().load()) {
            PDField button = read(pdf);
            if (button instanceof PDButton) {
                List<String> values = new ArrayList<>(((PDButton) button).getOnValues());
                List<String> exportValues = ((PDButton) button).getExportValues();
                if (!exportValues.isEmpty()) {
                    values = exportValues;
                }
                return widgetIndex < values.size() ? values.get(widgetIndex) : null;
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the form field " + field.getFullyQualifiedName(), e);
        }
    }

    /** Switches a button field to the given export value (one widget on), or off when it is null. */
    public void setButtonValue(String exportValue) {
        change(button -> ((PDButton) button).setValue(exportValue == null ? "Off" : exportValue));
    }

    /** Sets the field's value (a text field's text, or an editable combo box's custom text). */
    public void setValue(String value) {
        change(control -> control.setValue(value));
    }

    public void setRichTextValue(String richText) {
        change(text -> ((PDTextField) text).setRichTextValue(richText));
    }

    public void setMaxLength(int maxLength) {
        change(text -> ((PDTextField) text).setMaxLen(maxLength));
    }

    /** Writes the field's flags (/Ff). */
    public void setFieldFlags(int fieldFlags) {
        change(control -> control.setFieldFlags(fieldFlags));
    }
}
