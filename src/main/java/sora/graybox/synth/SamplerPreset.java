/*
 * Holds one sampler tone's settings: a 16-character name and nine integer fields. copy takes every
 * field from another preset, and reset restores the defaults, which the constructor applies so
 * they match the field initializers.
 */
package sora.graybox.synth;

public class SamplerPreset {
	public char[] toneName = {' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' '};
	public int smplNum = 0;
	public int pan = 64;
	public int octv = 8;
	public int tune = 8192;
	public int tl = 0;
	public int ar = 127;
	public int dr = 0;
	public int sl = 127;
	public int rr = 120;
	
	public void copy(SamplerPreset pre){
		// Copies exactly 16 characters into the existing array, so the source name needs at least
		// 16.
		for(int i = 0; i < 16; i++){
			toneName[i] = pre.toneName[i];
		}
		smplNum = pre.smplNum;
		pan = pre.pan;
		octv = pre.octv;
		tune = pre.tune;
		tl = pre.tl;
		ar = pre.ar;
		dr = pre.dr;
		sl = pre.sl;
		rr = pre.rr;
	}
	
	public void reset(){
		for(int i = 0; i < 16; i++){
			toneName[i] = ' ';
		}
		smplNum = 0;
		pan = 64;
		octv = 8;
		tune = 8192;
		tl = 0;
		ar = 127;
		dr = 0;
		sl = 127;
		rr = 120;
	}
	
	public SamplerPreset(){super(); reset();}
}
