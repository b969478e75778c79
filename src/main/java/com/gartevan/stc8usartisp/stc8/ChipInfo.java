package com.gartevan.stc8usartisp.stc8;

/**
 * What STC8UsartIsp.readChipInfo reads from the chip's status packet. Fields it leaves unset
 * (for an unknown chip code) stay null.
 */
public class ChipInfo {
    private String chipCode;
    private String mcuType;
    private String protocol;
    private String fwVersion;
    private String chipFosc;

    public String getChipCode() {
        return chipCode;
    }

    public void setChipCode(String chipCode) {
        this.chipCode = chipCode;
    }

    public void setMCUType(String mcuType) {
        this.mcuType = mcuType;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getFWVersion() {
        return fwVersion;
    }

    public void setFWVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getChipFosc() {
        return chipFosc;
    }

    public void setChipFosc(String chipFosc) {
        this.chipFosc = chipFosc;
    }
}
