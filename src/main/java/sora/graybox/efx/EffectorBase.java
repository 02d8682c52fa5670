package sora.graybox.efx;

//this effect base class is provided with two variables of wet and dry mix.
//mix-level:
//   set 0.0 to 1.0 as floating point.
//0.0: mix of the wet level zero (dry level 1.0, the original sound).
//0.5: mix of dry and wet level to 0.5 ( 0.5 will be the original sound ).
//1.0: the level of dry components all zero (wet level 1.0, only sound of the effect).

public abstract class EffectorBase
{
	protected float _mix     = 0.0f;
	/**
	 * Always 1 - _mix. setMix and the subclasses' setEffectParam update both fields together.
	 */
	protected float _antiMix = 1.0f;

	protected EffectorBase()
	{
	}

	//should be set been between 0.0(dry) and 1.0(wet)
	public float getMix()
	{
		return _mix;
	}

	//should be set been between 0.0(dry) and 1.0(wet)
	public void setMix(float val)
	{
		_mix = val;
		_antiMix = 1.0f - _mix;
	}

	//------------------------------------------------
	//
	//called when the initialization process of each effects.
	//
	//------------------------------------------------

	public void initialize()
	{
	}

	public void resetParameters()
	{
	}

	//implement when you clear the effect was buffer[].
	public void clearBuffer()    
	{       
	}

	/**
	 * Works in place on two channel arrays. offsetFrames is the first frame index and sampleFrames
	 * the count.
	 */
	public abstract void applyEffect(float[] outL, float[] outR, int offsetFrames, int sampleFrames);
}
