// Stand-in for com.naman14.androidlame.AndroidLame (the AndroidLame library, which no registry
// serves). Instead of the native LAME library it drives de.sciss:jump3r, a pure-Java port of LAME,
// so the output is real MP3. The jump3r modules are wired here directly, because its LameEncoder
// front end needs javax.sound, which Android lacks.
package com.naman14.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class AndroidLame {

    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;

    AndroidLame(LameBuilder builder) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = builder.outChannels;
        flags.in_samplerate = builder.inSampleRate;
        flags.out_samplerate = builder.outSampleRate;
        flags.brate = builder.outBitrate;
        flags.quality = 5;
        if (builder.outChannels == 1) {
            flags.mode = MPEGMode.MONO;
        }
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) {
            throw new IllegalArgumentException("Unsupported LAME settings");
        }
    }

    /**
     * Encodes the first samples of the 16-bit PCM buffers into mp3buf and returns the number of
     * bytes written there (0 while LAME still collects a frame, negative on error).
     */
    public int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            // jump3r takes samples scaled to the full int range
            left[i] = bufferLeft[i] << 16;
            right[i] = bufferRight[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Writes the frames that are still buffered and returns their byte count.
     */
    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }
}
