/*
 * Keeps the MIDI state of one part: program, channel pressure, pitch bend, bend sensitivity, 120
 * controller values and RPN/NRPN selection. reset() restores everything, while the two narrower
 * resets clear only part of that state.
 */
package sora.graybox.synth;

public class VoicePart
{
	int			mode;
	int			defaultMode;
	
	public int				programChange;
	public int				chPressure;
	public int				pitchBend;
	public int[]			ccValues;
	public int				bendSens;
	
	public int				extVal0;
	public int				extVal1;
	
	int			rpn;
	int			nrpn;
	int			paramNumber;
	
	
	
	public void reset( )
	{
		this.programChange	= 0;
		this.chPressure		= 0;
		this.pitchBend		= 0x2000;
		this.bendSens		= 2;
		// Every controller is cleared first, and then only modulation, volume, pan and expression
		// get their defaults.
		for (int i=0; i<120; i++) this.ccValues[i] = 0;
		this.ccValues[1]	= 0;	// modulation
		this.ccValues[7]	= 100;	// main volume
		this.ccValues[10]	= 64;	// panpot
		this.ccValues[11]	= 127;	// expression
		
		this.rpn = this.nrpn = 0;
		this.paramNumber	= 256;
		
		this.extVal0		= 0;
		this.extVal1		= 0;
		
		return;
	}
	
	/**
	 * Unlike reset(), this keeps program, bend sensitivity, volume, pan and the other controllers,
	 * clearing only pressure, bend, modulation, expression and the RPN/NRPN selection.
	 */
	void resetAllControlle( )
	{
		/* reset all controlles */
		this.chPressure		= 0;
		this.pitchBend		= 0x2000;
		this.ccValues[1]	= 0;	// modulation
		this.ccValues[11]	= 127;	// expression
		
		this.rpn = this.nrpn = 0;
		this.paramNumber	= 256;

		return;
	}
	
	void resetRPNControlle( )
	{
		/* reset RPN / NRPN state */
		this.rpn = this.nrpn = 0;
		this.paramNumber	= 256;
		
		return;
	}

	
	
	
	
	
	public VoicePart( )
	{
		this( 0 );
	}
	
	public VoicePart( int defaultMode )
	{
		this.defaultMode		= defaultMode;
		this.mode				= this.defaultMode;
		this.programChange		= 0;
		this.chPressure			= 0;
		this.pitchBend			= 0x2000;
		// The array must exist before reset() runs, because reset() writes into all 120 entries.
		this.ccValues		= new int[120];
		this.bendSens		= 2;
		this.extVal0		= 0;
		this.extVal1		= 0;
		
		this.reset();
		
	}
};
