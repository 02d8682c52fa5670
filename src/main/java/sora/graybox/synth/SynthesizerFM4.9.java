package sora.graybox.synth;

import sora.graybox.MidiEvent;

public final class SynthesizerFM4 extends MultiTimberSynthBase {
	/** プリセット音色設定。
	 */
	public TonePresetFM4[] tonePresets = null;
	/** サンプラー音色設定。
	 */
	public SamplerPreset[] samplerPresets = null;

	/**
	 * Voice pool that _noteOn searches as a ring. Its length must be _ntonM + 1.
	 */
	private VoiceUnitFM4[]	_voiceUnitExt = null;
	
	/** 空きボイスを優先し、次に状態 0x60、0x10 のボイスの順に探して発音します。
	 */
	@Override
	protected void _noteOn(MidiEvent mevp)
	{
        VoicePart vop = voiceParts[mevp.channel];
		final int	k0 = _nton;
		// Each pass walks the voices as a ring, starting after the last assigned index and
		// wrapping with the mask _ntonM. So _voiceUnitExt.length must be _ntonM + 1, with _ntonM
		// one less than a power of two. A pass ends when the index comes back to k0.
		while((_nton = (_nton + 1) & _ntonM) != k0) {
			final VoiceUnitFM4 vp = _voiceUnitExt[_nton];
			if(vp.state == 0) {
			    vp.startFrame = mevp.offsetFrames;
			    // Parts in mode 3 start the voice as a sampler. Every other mode starts it as FM.
			    if(vop.mode == 3) {
    				vp.keyOnSampler(mevp.channel, mevp.value0, mevp.value1);
			    }
			    else {
    				vp.keyOn(mevp.channel, mevp.value0, mevp.value1);
			    }
				return;
			}
		}
		// This pass runs only when no voice has state 0. It takes over a voice whose state has bit
		// 0x40 or 0x20 set. The first pass left _nton at k0, so this search starts from the same
		// point.
		while((_nton = (_nton + 1) & _ntonM) != k0) {
			final VoiceUnitFM4 vp = _voiceUnitExt[_nton];
			if((vp.state & 0x60) != 0) {
			    vp.startFrame = mevp.offsetFrames;
			    if(vop.mode == 3) {
    				vp.keyOnSampler(mevp.channel, mevp.value0, mevp.value1);
			    }
			    else {
    				vp.keyOn(mevp.channel, mevp.value0, mevp.value1);
			    }
			    return;
			}
		}
		// The last pass takes over a voice with state bit 0x10. If no voice matches, no voice is
		// started and the note is dropped.
		while((_nton = (_nton + 1) & _ntonM) != k0) {
			final VoiceUnitFM4 vp = _voiceUnitExt[_nton];
			if((vp.state & 0x10) != 0) {
			    vp.startFrame = mevp.offsetFrames;
			    if(vop.mode == 3) {
    				vp.keyOnSampler(mevp.channel, mevp.value0, mevp.value1);
			    }
			    else {
    				vp.keyOn(mevp.channel, mevp.value0, mevp.value1);
			    }
				return;
			}
		}
	}
	
	/** SysEx データを元にボリューム、基準ピッチその他のプログラム内設定や、
	 * 音色の再設定などをその場で行ないます。
	 * @param mevp SysEx MIDI メッセージ。
	 */
	@Override
	protected void _readSysExData(MidiEvent mevp) {
		final byte[]	ex = mevp.data;
		final int ix_end = mevp.dataSize - 1;
		// Messages shorter than 9 bytes are ignored. This keeps the unchecked reads of the header,
		// the address and the first value inside the array.
		if(ix_end < 8) {
			return;
		}
		int ix = 0;
		int pp_id_offs = 0;
		{
			// The first three bytes must match this instance's IDs, and the fourth selects the
			// command group. A mismatch or an unknown group or address discards the message
			// without any change.
			int	val = ex[ix++] & 0xff;
			if(val != _manufacID) {
				return;
			}
			val = ex[ix++] & 0xff;
			if(val != _deiceID) {
				return;
			}
			val = ex[ix++] & 0xff;
			if(val != _modelID) {
				return;
			}
			val = ex[ix++] & 0xff;
			int	val1;
			switch(val) {
			default:
				return;
			case 0x00:
				val1 = ((ex[ix++] & 0xff) << 8) | (ex[ix++] & 0xff);
				switch(val1) {
				default:
					return;
				case 0x00:
					// After the addressed value, the switch falls through to the next address, so
					// one message can set consecutive parameters. Every step after the first stops
					// once ix reaches ix_end, so the byte at ix_end is never read as a value.
					setMasterVolume(_masterVolumeTable[ex[ix++] & 0x7f]);
					if(ix >= ix_end) break;
				case 0x01:
					// Value 0x40 gives 440 Hz, and each step is 0.5 Hz. So 0x00 gives 408 Hz and
					// 0x7f gives 471.5 Hz.
					setReferencePitch(440.0f + ((ex[ix++] & 0x7f) - 0x40) * 0.5f);
					break;
				}
				break;
			case 0x02:
				// Only the low four bits select the part, 0..15.
				final int pnum = ex[ix++] & 0xf;
				val1 = ex[ix++] & 0x7f;
				switch(val1) {
				default:
					return;
				case 0x00:
					setDefaultPartMode(pnum, ex[ix++]);
					if(ix >= ix_end) break;
				case 0x01:
					setPartMode(pnum, ex[ix++]);
					break;
				}
				break;
			case 0x05:
				// Group 0x05 falls through into 0x04 with an offset of 128. It addresses presets
				// 128..255, so tonePresets needs 256 entries for it.
				pp_id_offs = 128;
			case 0x04:
				final TonePresetFM4	pp = tonePresets[pp_id_offs | (ex[ix++] & 0x7f)];
				val1 = ex[ix++] & 0xff;
				switch(val1) {
				default:
					return;
				case 0x00:
					// Addresses 0x00..0x0f fill the 16 characters of the name.
					pp.toneName[0] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x01:
					pp.toneName[1] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x02:
					pp.toneName[2] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x03:
					pp.toneName[3] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x04:
					pp.toneName[4] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x05:
					pp.toneName[5] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x06:
					pp.toneName[6] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x07:
					pp.toneName[7] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x08:
					pp.toneName[8] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x09:
					pp.toneName[9] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0a:
					pp.toneName[10] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0b:
					pp.toneName[11] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0c:
					pp.toneName[12] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0d:
					pp.toneName[13] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0e:
					pp.toneName[14] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0f:
					pp.toneName[15] = (char)ex[ix++];
					if(ix >= ix_end) break;
				// Addresses with no stored field still use up one byte. This keeps later bytes
				// lined up with their addresses.
				case 0x10: ix++;
					if(ix >= ix_end) break;
				case 0x11: ix++;
					if(ix >= ix_end) break;
				case 0x12: ix++;
					if(ix >= ix_end) break;
				case 0x13: ix++;
					if(ix >= ix_end) break;
				case 0x14: ix++;
					if(ix >= ix_end) break;
				case 0x15: ix++;
					if(ix >= ix_end) break;
				case 0x16: ix++;
					if(ix >= ix_end) break;
				case 0x17: ix++;
					if(ix >= ix_end) break;
				case 0x18: ix++;
					if(ix >= ix_end) break;
				case 0x19:
					pp.key = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x1a:
					pp.pan = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x1b:
					pp.lfoWave = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x1c:
					// lfoFreq is a 14-bit value sent as two 7-bit halves. This address replaces
					// the low half and keeps bits 7..13, and the next address replaces the high
					// half. For example, low 0x10 and high 0x02 give 0x110 = 272. The tune fields
					// are split the same way.
					pp.lfoFreq = (pp.lfoFreq & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x1d:
					pp.lfoFreq = (pp.lfoFreq & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x1e:
					pp.fl = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x1f:
					pp.strc = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x20: ix++;
					if(ix >= ix_end) break;
				case 0x21: ix++;
					if(ix >= ix_end) break;
				case 0x22: ix++;
					if(ix >= ix_end) break;
				case 0x23:
					// Operator 0 fields take addresses 0x20..0x2f. Operators 1, 2 and 3 repeat the
					// same layout at 0x30, 0x40 and 0x50.
					pp.tlVelCtrl_0 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x24:
					pp.mul_0 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x25:
					pp.tune_0 = (pp.tune_0 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x26:
					pp.tune_0 = (pp.tune_0 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x27:
					pp.lms_0 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x28:
					pp.wave_0 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x29:
					pp.tl_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2a:
					pp.ar_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2b:
					pp.dr_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2c:
					pp.sl_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2d:
					pp.rr_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2e:
					pp.kf_0 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x2f:
					pp.kfStart_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x30: ix++;
					if(ix >= ix_end) break;
				case 0x31: ix++;
					if(ix >= ix_end) break;
				case 0x32: ix++;
					if(ix >= ix_end) break;
				case 0x33:
					pp.tlVelCtrl_1 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x34:
					pp.mul_1 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x35:
					pp.tune_1 = (pp.tune_1 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x36:
					pp.tune_1 = (pp.tune_1 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x37:
					pp.lms_1 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x38:
					pp.wave_1 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x39:
					pp.tl_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3a:
					pp.ar_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3b:
					pp.dr_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3c:
					pp.sl_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3d:
					pp.rr_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3e:
					pp.kf_1 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x3f:
					pp.kfStart_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x40: ix++;
					if(ix >= ix_end) break;
				case 0x41: ix++;
					if(ix >= ix_end) break;
				case 0x42: ix++;
					if(ix >= ix_end) break;
				case 0x43:
					pp.tlVelCtrl_2 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x44:
					pp.mul_2 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x45:
					pp.tune_2 = (pp.tune_2 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x46:
					pp.tune_2 = (pp.tune_2 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x47:
					pp.lms_2 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x48:
					pp.wave_2 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x49:
					pp.tl_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4a:
					pp.ar_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4b:
					pp.dr_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4c:
					pp.sl_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4d:
					pp.rr_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4e:
					pp.kf_2 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x4f:
					pp.kfStart_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x50: ix++;
					if(ix >= ix_end) break;
				case 0x51: ix++;
					if(ix >= ix_end) break;
				case 0x52: ix++;
					if(ix >= ix_end) break;
				case 0x53:
					pp.tlVelCtrl_3 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x54:
					pp.mul_3 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x55:
					pp.tune_3 = (pp.tune_3 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x56:
					pp.tune_3 = (pp.tune_3 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x57:
					pp.lms_3 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x58:
					pp.wave_3 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x59:
					pp.tl_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5a:
					pp.ar_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5b:
					pp.dr_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5c:
					pp.sl_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5d:
					pp.rr_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5e:
					pp.kf_3 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x5f:
					pp.kfStart_3 = ex[ix++] & 0x7f;
					break;
				}
				break;
			case 0x06:
				// Sampler presets use one bank indexed 0..127, with the same fall-through
				// addressing. The last address is 0x19.
				final SamplerPreset	spp = samplerPresets[ex[ix++] & 0x7f];
				val1 = ex[ix++] & 0xff;
				switch(val1) {
				default:
					return;
				case 0x00:
					spp.toneName[0] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x01:
					spp.toneName[1] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x02:
					spp.toneName[2] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x03:
					spp.toneName[3] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x04:
					spp.toneName[4] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x05:
					spp.toneName[5] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x06:
					spp.toneName[6] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x07:
					spp.toneName[7] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x08:
					spp.toneName[8] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x09:
					spp.toneName[9] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0a:
					spp.toneName[10] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0b:
					spp.toneName[11] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0c:
					spp.toneName[12] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0d:
					spp.toneName[13] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0e:
					spp.toneName[14] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0f:
					spp.toneName[15] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x10:
					spp.smplNum = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x11:
					spp.pan = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x12:
					spp.octv = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x13:
					spp.tune = (spp.tune & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x14:
					spp.tune = (spp.tune & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x15:
					spp.tl = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x16:
					spp.ar = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x17:
					spp.dr = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x18:
					spp.sl = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x19:
					spp.rr = ex[ix++] & 0x7f;
					break;
				}
				break;
			}
		}
	}
}
