/*
 * Stand-in for the tag record of the RFID reader SDK (com.rscja.deviceapi.entity.UHFTAGInfo), which no
 * registry serves: the fields the parsers fill, as hex or display text.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private String epc = "";
    private String pc = "";
    private String user = "";
    private String rssi = "";
    private String ant = "";

    public String getEPC() { return epc; }
    public void setEPC(String epc) { this.epc = epc; }
    public void setPc(String pc) { this.pc = pc; }
    public void setUser(String user) { this.user = user; }
    public void setRssi(String rssi) { this.rssi = rssi; }
    public void setAnt(String ant) { this.ant = ant; }
}
