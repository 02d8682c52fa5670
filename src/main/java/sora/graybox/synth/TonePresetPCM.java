/*
 * Holds one PCM tone preset. It has a 16-character name padded with spaces and a set of integer
 * parameters. The constructor and reset() set the same defaults, and copy() overwrites this
 * preset's values with those of another preset.
 */
package sora.graybox.synth;

public class TonePresetPCM
{
	public char[]	toneName;
	
	public int		lfoFreq;
	public int		strc;
	public int		tune;
	public int		lms;
	public int		smplNum;
	public int		tl;
	public int		ar;
	public int		dr;
	public int		sl;
	public int		rr;
	public int		kf;
	public int		kfStart;
	
	
	/**
	 * Copies the name element by element into this preset's own array, so later edits to the
	 * source name do not show up here; both name arrays need at least 16 entries.
	 */
	public void 			copy( TonePresetPCM preset )
	{
		for (int i=0; i<16; i++) this.toneName[i] = preset.toneName[i];

		this.strc		= preset.strc;
		this.smplNum	= preset.smplNum;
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
		
		return;
	}

	/**
	 * Restores the same defaults the constructor sets, reusing the existing name array instead of
	 * allocating a new one.
	 */
	public void reset( )
	{	
		for (int i=0; i<16; i++) this.toneName[i] = ' ';

		this.lfoFreq		= 2048;
		this.strc			= 0;
		this.tune			= 8192;
		this.lms			= 0;
		this.smplNum		= 0;
		this.tl				= 0;
		this.ar				= 127;
		this.dr				= 100;
		this.sl				= 0;
		this.rr				= 120;
		this.kf				= 0;
		this.kfStart		= 48;
		return;
	}
	
	
	
	public TonePresetPCM( )
	{
		this.toneName	= new char[16];
		for (int i=0; i<16; i++) this.toneName[i] = ' ';
		
		this.lfoFreq	= 2048;
		this.strc		= 0;
		this.tune		= 8192;
		this.lms		= 0;
		this.smplNum	= 0;
		this.tl			= 0;
		this.ar			= 127;
		this.dr			= 100;
		this.sl			= 0;
		this.rr			= 120;
		this.kf			= 0;
		this.kfStart	= 48;
	}
};
