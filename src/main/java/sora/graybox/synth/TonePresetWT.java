/*
 * Holds one wavetable tone preset. It has a 16-character space-padded name, a wave number, key and
 * pan, and envelope, tuning and LFO values. The constructor and reset() set identical defaults,
 * with key and pan centred at 64, and copy() overwrites every field from another preset.
 */
package sora.graybox.synth;

public class TonePresetWT
{
	public char[]	toneName;
	
	public int		key;
	public int		pan;
	public int		lfoFreq;
	public int		strc;
	public int		tune;
	public int		lms;
	public int		wave;
	public int		tl;
	public int		ar;
	public int		dr;
	public int		sl;
	public int		rr;
	public int		kf;
	public int		kfStart;
	
	
	
	/**
	 * The name goes into this preset's own array one character at a time, and both arrays must
	 * hold at least 16 entries.
	 */
	public void 			copy( TonePresetWT preset )
	{
		for (int i=0; i<16; i++) this.toneName[i] = preset.toneName[i];

		this.strc		= preset.strc;
		this.wave		= preset.wave;
		this.tune		= preset.tune;
		this.kf			= preset.kf;
		this.kfStart	= preset.kfStart;
		this.tl			= preset.tl;
		this.ar			= preset.ar;
		this.dr			= preset.dr;
		this.sl			= preset.sl;
		this.rr			= preset.rr;
		this.lms		= preset.lms;
		this.lfoFreq	= preset.lfoFreq;
		this.key		= preset.key;
		this.pan		= preset.pan;
		
		return;
	}

	/**
	 * Uses the same defaults as the constructor, keeping the name array that is already allocated.
	 */
	public void reset( )
	{	
		for (int i=0; i<16; i++) this.toneName[i] = ' ';

		this.key			= 64;
		this.pan			= 64;
		this.lfoFreq		= 2048;
		this.strc			= 0;
		this.tune			= 8192;
		this.lms			= 0;
		this.wave			= 0;
		this.tl				= 0;
		this.ar				= 127;
		this.dr				= 100;
		this.sl				= 0;
		this.rr				= 120;
		this.kf				= 0;
		this.kfStart		= 48;
		return;
	}
	
	
	
	public TonePresetWT( )
	{
		this.toneName	= new char[16];
		for (int i=0; i<16; i++) this.toneName[i] = ' ';
		
		this.key		= 64;
		this.pan		= 64;
		this.lfoFreq	= 2048;
		this.strc		= 0;
		this.tune		= 8192;
		this.lms		= 0;
		this.wave		= 0;
		this.tl			= 0;
		this.ar			= 127;
		this.dr			= 100;
		this.sl			= 0;
		this.rr			= 120;
		this.kf			= 0;
		this.kfStart	= 48;
	}
};
