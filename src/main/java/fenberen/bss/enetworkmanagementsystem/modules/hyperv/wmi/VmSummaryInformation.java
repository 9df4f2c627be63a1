/*
 * Holds one Msvm_SummaryInformation result, as GetSummaryInformation in
 * VmVirtualSystemManagementService returns it, and reads its properties by name. Heartbeat is
 * mapped to an enum, and ThumbnailImage is decoded into an 80x60 BufferedImage. Which properties
 * hold values depends on the RequestedInformation codes sent with that call.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiObject;

import java.awt.image.BufferedImage;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_SummaryInformation")
public class VmSummaryInformation extends WmiObject {
    /**
     * These must match the thumbnail size that is asked for; getThumbnailImage needs 80 * 60 * 2 =
     * 9600 values.
     */
    private static final int THUMBNAIL_WIDTH = 80;
    private static final int THUMBNAIL_HEIGHT = 60;

    public VmSummaryInformation(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getNotes() throws JIException {
        return super.getProperty("Notes").getValue().asString();
    }

    public String getCreationTime() throws JIException {
        return super.getProperty("CreationTime").getValue().asString();
    }

    public String getGuestOperatingSystem() throws JIException {
        return super.getProperty("GuestOperatingSystem").getValue().asString();
    }

    public Heartbeat getHeartbeat() throws JIException {
        Integer iHeartbeat = super.getProperty("Heartbeat").getValue().asInteger();
        return Heartbeat.getByValue(iHeartbeat);
    }

    public String getMemoryUsage() throws JIException {
        return super.getProperty("MemoryUsage").getValue().asString();
    }

    public Integer getNumberOfProcessors() throws JIException {
        return super.getProperty("NumberOfProcessors").getValue().asInteger();
    }

    public Integer getProcessorLoad() throws JIException {
        return super.getProperty("ProcessorLoad").getValue().asInteger();
    }

    public String getUpTime() throws JIException {
        return super.getProperty("UpTime").getValue().asString();
    }

    // The 80x60 thumbnail, RGB565 with two bytes (low byte first) a pixel, or null when there is none
    public BufferedImage getThumbnailImage() throws JIException {
        Integer[] data = super.getProperty("ThumbnailImage").getValue().asIntegerArray();
        // Data that is too short gives null rather than a partial image; longer data is read only
        // up to its first 9600 values.
        if (data == null || data.length < THUMBNAIL_WIDTH * THUMBNAIL_HEIGHT * 2) {
            return null;
        }
        BufferedImage image = new BufferedImage(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < THUMBNAIL_WIDTH * THUMBNAIL_HEIGHT; i++) {
            // Two values make one 16-bit pixel, the first as the low byte; & 0xFF keeps the low 8
            // bits of each, so a value of 300 counts as 44.
            int pixel = (data[2 * i] & 0xFF) | (data[2 * i + 1] & 0xFF) << 8;
            // Each 5- or 6-bit field is shifted up to 8 bits. E.g. pixel 0xF800 gives red 31 << 3
            // = 248, with green and blue 0, so full red comes out as 248, not 255.
            int red = (pixel >> 11 & 0x1F) << 3;
            int green = (pixel >> 5 & 0x3F) << 2;
            int blue = (pixel & 0x1F) << 3;
            // Pixels run row by row: i = 85 gives x 5, y 1.
            image.setRGB(i % THUMBNAIL_WIDTH, i / THUMBNAIL_WIDTH, red << 16 | green << 8 | blue);
        }
        return image;
    }

    /**
     * The Heartbeat codes named here; null or any other code gives Unknown.
     */
    public enum Heartbeat {
        Unknown(0),
        OK(2),
        Error(6),
        NoContact(12),
        LostCommunication(13);

        private int value;

        Heartbeat(int i) {
            this.value = i;
        }

        public static Heartbeat getByValue(Integer i) {
            if (i != null) {
                for (Heartbeat t : values()) {
                    if (t.value == i.intValue()) {
                        return t;
                    }
                }
            }
            return Unknown;
        }
    }
}
