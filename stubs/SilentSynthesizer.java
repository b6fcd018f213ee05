/*
 * Stand-in for the sound device, used by the tests only: a MIDI synthesizer that takes every
 * message and plays nothing. A machine with no sound line (CI, Xvfb) cannot open Java's own
 * synthesizer, so MicroEmulator's MIDI players would never be created there. The tests name this
 * one as the default synthesizer (javax.sound.midi.Synthesizer in pom.xml).
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

public class SilentSynthesizer extends MidiDeviceProvider
{
    static final MidiDevice.Info INFO = new MidiDevice.Info("Silent synthesizer", "stubs", "plays nothing", "1") { };
    static final Device DEVICE = new Device();

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info)
    {
        if(info != INFO)
            throw new IllegalArgumentException("not this provider's device");
        return DEVICE;
    }

    static final class Device implements Synthesizer, Receiver
    {
        boolean open;
        long openedAt;

        public MidiDevice.Info getDeviceInfo() { return INFO; }
        public void open() { open = true; openedAt = System.nanoTime(); }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public long getMicrosecondPosition() { return open ? (System.nanoTime() - openedAt) / 1000 : -1; }
        public int getMaxReceivers() { return -1; }
        public int getMaxTransmitters() { return 0; }
        public Receiver getReceiver() { return this; }
        public List<Receiver> getReceivers() { List<Receiver> list = new ArrayList<Receiver>(); list.add(this); return list; }
        public Transmitter getTransmitter() throws javax.sound.midi.MidiUnavailableException { throw new javax.sound.midi.MidiUnavailableException("no transmitters"); }
        public List<Transmitter> getTransmitters() { return new ArrayList<Transmitter>(); }
        public void send(MidiMessage message, long timeStamp) { }

        public int getMaxPolyphony() { return 0; }
        public long getLatency() { return 0; }
        /**
         * No channels are given, whereas Java's own synthesizer gives its 16 MIDI channels, so
         * anything played through getChannels has nowhere to go.
         */
        public MidiChannel[] getChannels() { return new MidiChannel[0]; }
        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
        public boolean loadInstrument(Instrument instrument) { return false; }
        public void unloadInstrument(Instrument instrument) { }
        public boolean remapInstrument(Instrument from, Instrument to) { return false; }
        public Soundbank getDefaultSoundbank() { return null; }
        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
        public boolean loadAllInstruments(Soundbank soundbank) { return false; }
        public void unloadAllInstruments(Soundbank soundbank) { }
        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) { }
    }
}
