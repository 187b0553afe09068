package com.lanrilor.interrogator;

import android.content.Context;

import com.lanrilor.executor.priority.PriorityRunnableTask;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Binary File backed sample object.
 * <p/>
 * This SampleFileTask object is responsible for loading the sampled data from its matching file, this
 * class is also responsible for 'updating' and 'saving' the data to its associated file.
 * <p/>
 * {@link #run()} Will 'save' all associated samples to the backing file.
 */
public abstract class SampleFileTask extends PriorityRunnableTask {
    private final List<Sample> samples;
    private final File file;
    private boolean dirty = false;
    private Context context = null;

    /**
     * @param collectedSamples samples that should be saved to this SampleFileTask
     * @param file             file to collect samples to
     */
    public SampleFileTask(List<? extends Sample> collectedSamples, File file, Context context) {
        super(EnumPriorityRunnable.LOWEST); //all serialisation tasks are LOWEST priority
        this.samples = new ArrayList<Sample>(collectedSamples);
        this.file = file;
        this.context = context;
    }

    /**
     * Adds sampled data to the file, unless an equal sample is already present.
     *
     * @param sample the new sample instance
     */
    public void addSample(Sample sample) {
        if (sample != null && !samples.contains(sample)) {
            samples.add(sample);
        }
    }

    /**
     * set this SampleFileTask as dirty, such that its bytes do not match the persisted data on disk.
     *
     * @param dirty value to set this object as
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * get the sample file that the sampler save their data to
     *
     * @return the file of this sample
     */
    public File getFile() {
        return this.file;
    }

    public abstract int getSamplerId();

    public abstract List<String> getSampleTypeNames();

    public final synchronized byte[] readFileBytes() {
        byte[] retBytes = null;
        try {
            retBytes = FileUtil.readFileBytes(context, file);
        }
        catch (FileNotFoundException e) {
            LanriLorLog.error("Could not find the passed sample file: " + file.getName(), e);
        }
        catch (IOException e) {
            LanriLorLog.error("Error in loading the passed sample file: " + file.getName(), e);
        }

        return retBytes;
    }

    public List<Sample> getSamples() {
        return new ArrayList<Sample>(samples);
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        SampleFileTask mp = (SampleFileTask) o;

        return getSamplerId() == mp.getSamplerId() && this.getFile().getName().equalsIgnoreCase(mp.getFile().getName());
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = hash * 31 + (this.file != null ? this.file.getName().hashCode() : 0);

        return hash;
    }

    protected void saveToFile(Context context, File file, ByteArrayOutputStream os) {
        try {
            FileUtil.writeFileBytes(context, file, os.toByteArray());
        }
        catch (IOException e) {
            LanriLorLog.error("Error in saving binary sample file: " + this.file.getName(), e);
        }
    }

    protected void resetDirty() {
        setDirty(false);
    }

    protected void beforeSave() {
        // Subclasses can override
    }

    public void removeSample(SamplerType samplerType) {
        int indexToRemove = -1;

        for (int i = 0, size = samples.size(); i < size; i++) {
            Sample sample = samples.get(i);
            if (sample.getType().code == samplerType.code) {
                indexToRemove = i;
                break;
            }
        }

        if (indexToRemove > -1) {
            samples.remove(indexToRemove);
        }
    }

    public final synchronized void saveSamples() {
        beforeSave(); //perform pre save subclass processing

        if (samples.size() == 0) {
            return;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream(512);
        for (Sample s : samples) {
            try {
                os.write(s.toBytes());
                os.flush();
            }
            catch (IOException ioe) {
                LanriLorLog.error("Error in writing a sample to the binary file: " + file.getName(), ioe);
            }
        }

        saveToFile(context, file, os);
        resetDirty();
    }

    @Override
    public void run() {
        saveSamples();
    }

    public interface SerializerClassNames {
        @ClassNameRef String CONTACT_SAMPLER = "com.lanrilor.agent.interrogator.contacts.ContactSampler";
        @ClassNameRef String TELECOM_SAMPLER = "com.lanrilor.agent.interrogator.telecom.TelecomSampler";
        @ClassNameRef String ANALYTICS_SERIALIZER = "com.lanrilor.agent.interrogator.analytics.AnalyticsSerializer";
        @ClassNameRef String APPLICATION_LIST_SERIALIZER = "com.lanrilor.agent.interrogator.application.ApplicationListSamplerSerializer";
        @ClassNameRef String MANAGED_APP_LIST_SERIALIZER = "com.lanrilor.agent.interrogator.application.ManagedAppListSamplerSerializer";
        @ClassNameRef String ATTRIBUTE_SERIALIZER = "com.lanrilor.agent.interrogator.attributes.AttributeSerializer";
        @ClassNameRef String BLUETOOTH_BASIC_STATE_SERIALIZER = "com.lanrilor.agent.interrogator.bluetooth.BluetoothBasicStateSamplerSerializer";
        @ClassNameRef String BLUETOOTH_PEER_LIST_SERIALIZER = "com.lanrilor.agent.interrogator.bluetooth.BluetoothPeerListSamplerSerializer";
        @ClassNameRef String BLUETOOTH_STATE_SERIALIZER = "com.lanrilor.agent.interrogator.bluetooth.BluetoothStateSamplerSerializer";
        @ClassNameRef String BROWSER_HISTORY_SERIALIZER = "com.lanrilor.agent.interrogator.browserhistory.BrowserHistorySamplerSerializer";
        @ClassNameRef String CELL_INFORMATION_SERIALIZER = "com.lanrilor.agent.interrogator.cell.CellInformationSamplerSerializer";
        @ClassNameRef String CELL_SIGNAL_QUALITY_SAMPLER = "com.lanrilor.agent.interrogator.cell.CellSignalQualitySampler";
        @ClassNameRef String DEVICE_CAPABILITY_SERIALIZER = "com.lanrilor.agent.interrogator.devicecapability.DeviceCapabilitySamplerSerializer";
        @ClassNameRef String GPS_SERIALIZER = "com.lanrilor.agent.interrogator.gps.GpsSerializer";
        @ClassNameRef String JOB_SERIALIZER = "com.lanrilor.agent.interrogator.job.JobSerializer";
        @ClassNameRef String JOB_PRODUCT_SERIALIZER = "com.lanrilor.agent.interrogator.jobproduct.JobProductSerializer";
        @ClassNameRef String NETWORK_ADAPTER_SAMPLER = "com.lanrilor.agent.interrogator.network.NetworkAdapterSampler";
        @ClassNameRef String NETWORK_WLAN_SAMPLER = "com.lanrilor.agent.interrogator.network.NetworkWLANSampler";
        @ClassNameRef String PROFILE_SERIALIZER = "com.lanrilor.agent.interrogator.profile.ProfileSerializer";
        @ClassNameRef String SECURITY_INFORMATION_SERIALIZER = "com.lanrilor.agent.interrogator.security.SecurityInformationSerializer";
        @ClassNameRef String POWER_SAMPLER = "com.lanrilor.agent.interrogator.system.PowerSampler";
        @ClassNameRef String SYSTEM_SERIALIZER = "com.lanrilor.agent.interrogator.system.SystemSamplerSerializer";
        @ClassNameRef String MEMORY_SERIALIZER = "com.lanrilor.agent.interrogator.system.MemorySampler.MemorySerializer";
        @ClassNameRef String HARDWARE_SERIALIZER = "com.lanrilor.agent.interrogator.hardware.HardwareSampler.HardwareSamplerSerializer";
        @ClassNameRef String EFOTA_SERIALIZER = "com.lanrilor.agent.interrogator.efota.EfotaSerializer";
        @ClassNameRef String EVENT_ACTION_SERIALIZER = "com.lanrilor.agent.interrogator.eventaction.EventActionSerializer";

        @Retention(RetentionPolicy.SOURCE)
        public @interface ClassNameRef {

        }
    }

    public interface SamplerIndex {
        int SLOT_0 = 0;
        int SLOT_1 = 1;
        int SLOT_2 = 2;
        int SLOT_3 = 3;
        int SLOT_4 = 4;
        int SLOT_5 = 5;
        int SLOT_6 = 6;
        int SLOT_7 = 7;
        int SLOT_8 = 8;
        int SLOT_9 = 9;
        int SLOT_10 = 10;
        int SLOT_11 = 11;
        int SLOT_12 = 12;
        int SLOT_13 = 13;
        int SLOT_14 = 14;
        int SLOT_15 = 15;
        int SLOT_16 = 16;
        int SLOT_17 = 17;
        int SLOT_18 = 18;
        int SLOT_19 = 19;
        int SLOT_20 = 20;

        @Retention(RetentionPolicy.SOURCE)
        public @interface IndexRef {

        }
    }

}
