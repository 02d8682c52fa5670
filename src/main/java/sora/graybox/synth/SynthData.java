package sora.graybox.synth;

/**
 * Holds the synthesizer's lookup tables. Each getter builds its table on the first call and
 * returns the same array after that, so a write by one caller is seen by every other caller.
 */
public final class SynthData {

	private static SynthData _instance = null;

	static SynthData getInstance() {
		// The instance is created lazily on the first call. After disposeInstance, the next call
		// makes a new instance that rebuilds every table, including fresh random LFO values.
		return _instance != null ? _instance : (_instance = new SynthData());
	}

	public static void disposeInstance() {
		_instance = null;
	}

	SynthData() {
	}

	// it seems like that volume scale is determined SoundEngine.
	private float[] _VOLUME_TABLE_0dB = null;

	private float[] _VOLUME_TABLE_6dB = null;

	// volume table 0dB base. 128 table size.
	static float[] createVOLUME_TABLE(int tableSize, double base, boolean reverse) {
		// Squared ramp: entry = (idx / tableSize)^2 * base, with idx running 1..tableSize, or
		// tableSize..1 when reverse is set. With 128 and base 1.0, entry 0 is 1/16384, entry 63 is
		// 0.25 and entry 127 is 1.0, so no entry is 0. A tableSize of 0 gives an empty array.
		float[] table = new float[tableSize];

		int idx = 1;
		int idxDelta = 1;
		double dTableSize = tableSize;

		if (reverse) {
			idx = tableSize;
			idxDelta = -1;
		}

		for (int i = 0; i < tableSize; i++, idx += idxDelta) {
			table[i] = (float) (Math.pow(idx / dTableSize, 2) * base);
		}

		return table;
	}

	private float[] _PAN_TABLE_SIN = null;

	private float[] _PAN_TABLE_BAL = null;

	// pan table.
	private float[] _createPAN_TABLE(int panTableMode) {
		// 0 - 128
		float[] table = new float[257];

		// Every mode keeps 1.0 at indices 0-63 and 0.0 at 192-256; only the 128 entries in between
		// differ. Mode 1 (balance) stays at 1.0 up to the centre, 128, then falls linearly to 1/64
		// at 191. Any mode other than 1 or 2 gives the sine curve.
		switch (panTableMode) {
		case 1: {
			for (int i = 0; i < 128; i++) {
				table[i] = 1.0f;
			}

			for (int i = 128, j = 0; i < 192; i++, j++) {
				table[i] = 1.0f - j / 64.0f;
			}

			for (int i = 192; i < 257; i++) {
				table[i] = 0.0f;
			}

			break;
		}

		case 2: {
			for (int i = 0; i < 64; i++) {
				table[i] = 1.0f;
			}

			for (int i = 64, j = 0; i < 192; i++, j++) {
				// Linear fall from 1.0 at index 64 to 1/128 at index 191.
				table[i] = (128 - j) / (128.0f);
			}

			for (int i = 192; i < 257; i++) {
				table[i] = 0.0f;
			}

			break;
		}

		default: {
			for (int i = 0; i < 64; i++) {
				table[i] = 1.0f;
			}

			for (int i = 64, j = 0; i < 192; i++, j++) {
				// Quarter-sine fall: 1.0 at index 64, about 0.707 at 128 and about 0.012 at 191.
				table[i] = (float) (Math.sin((double) (128 - j) / 128 * (Math.PI / 2)));
			}

			for (int i = 192; i < 257; i++) {
				table[i] = 0.0f;
			}
		}
		}

		return table;
	}

	float[] getVOLUME_TABLE_0dB() {
		return (_VOLUME_TABLE_0dB != null) ? _VOLUME_TABLE_0dB : (_VOLUME_TABLE_0dB = createVOLUME_TABLE(128, 1.0, false));
	}

	float[] getVOLUME_TABLE_6dB() {
		// Same curve scaled by 0.5011872336272722, so entry 127 is about 0.501 and entry 63 about
		// 0.125.
		return (_VOLUME_TABLE_6dB != null) ? _VOLUME_TABLE_6dB : (_VOLUME_TABLE_6dB = createVOLUME_TABLE(128, 0.5011872336272722, false));
	}

	float[] getPAN_TABLE_SIN() {
		return _PAN_TABLE_SIN != null ? _PAN_TABLE_SIN : (_PAN_TABLE_SIN = _createPAN_TABLE(0));
	}

	float[] getPAN_TABLE_BAL() {
		return _PAN_TABLE_BAL != null ? _PAN_TABLE_BAL : (_PAN_TABLE_BAL = _createPAN_TABLE(1));
	}

	// ***********************************************
	// LOG2 TABLE
	// ***********************************************

	// 8192 log2 index table size, range 1 to 1/65536
	final static int LOG2VT_DYN_BITS = 16;

	final static int LOG2VT_DYN = 1 << LOG2VT_DYN_BITS;

	// 8192 log2 index table resolution bits
	final static int LOG2VT_DYN_RES_BITS = 8;

	/**
	 * LOG2VT_SIZE is then 16 * 256 * 2 = 8192.
	 */
	final static int LOG2VT_DYN_RES = 1 << LOG2VT_DYN_RES_BITS;

	// log2 index table size (plus and minus entries)
	final static int LOG2VT_SIZE = LOG2VT_DYN_BITS * LOG2VT_DYN_RES * 2;

	/**
	 * Worked pair: vol 0.5 maps to index 512 and -0.5 to 513, the two slots where getLOG2V_TABLE
	 * holds 0.5 and -0.5.
	 */
	private final static double _LOG2VT_LOGE = -369.3299304675746;

	private final static float _LOG2VT_BOADERf = 1.0f / LOG2VT_DYN;

	private final static double _LOG2VT_BOADERd = 1.0 / LOG2VT_DYN;

	/**
	 * The sign goes into the low bit: positive values land on even indices and negative values on
	 * the next odd one. Magnitudes at or below 1/65536, and NaN, return LOG2VT_SIZE, the first
	 * zero entry. Just above that border the result is 8192 or 8193, which are also zero slots. A
	 * magnitude above 1 gives a negative index.
	 */
	static int toLog2vtIndexValue(float vol) {
		if (vol > _LOG2VT_BOADERf) {
			return (int) (Math.log(vol) * _LOG2VT_LOGE + 0.5) << 1;
		} else if (vol < -_LOG2VT_BOADERf) {
			return ((int) (Math.log(-vol) * _LOG2VT_LOGE + 0.5) << 1) + 1;
		} else {
			return LOG2VT_SIZE;
		}
	}

	static int toLog2vtIndexValue(double vol) {
		if (vol > _LOG2VT_BOADERd) {
			return (int) (Math.log(vol) * _LOG2VT_LOGE + 0.5) << 1;
		} else if (vol < -_LOG2VT_BOADERd) {
			return ((int) (Math.log(-vol) * _LOG2VT_LOGE + 0.5) << 1) + 1;
		} else {
			return LOG2VT_SIZE;
		}
	}

	// log2 volume table and value. This table contains 0 resistance value (-
	// inf).
	private float[] _LOG2V_TABLE = null;

	private int[] _LOG2V_TABLE_I = null;

	float[] getLOG2V_TABLE() {
		if (_LOG2V_TABLE != null) {
			return _LOG2V_TABLE;
		}

		// 8192 paired entries, then zeros, so any index from LOG2VT_SIZE through LOG2VT_SIZE * 4 +
		// 7 reads 0.
		float[] table = new float[LOG2VT_SIZE * 4 + 8];

		// Pair i holds +2^(-i/256) and -2^(-i/256): index 0 is 1.0, index 512 is 0.5, and the last
		// pair is just above 1/65536.
		for (int i = 0, j = 0; j < LOG2VT_SIZE; i++) {
			// x = i / 2^LOG2VT_DYN_RES_BITS
			// tmp = 2^(LOG2VT_DYN_BITS - x) / 2^LOG2VT_DYN_BITS
			float tmp = (float) (Math.pow(2.0, (LOG2VT_DYN_BITS - (double) i / LOG2VT_DYN_RES)) / LOG2VT_DYN);

			// even index: plus value.
			table[j++] = tmp;

			// odd index: minus value.
			table[j++] = -tmp;
		}

		// clear after flag.
		for (int i = LOG2VT_SIZE; i < LOG2VT_SIZE * 4 + 8; i++) {
			table[i] = 0.0f;
		}

		return _LOG2V_TABLE = table;
	}

	int[] getLOG2V_TABLE_I() {
		if (_LOG2V_TABLE_I != null) {
			return _LOG2V_TABLE_I;
		}

		int[] table = new int[LOG2VT_SIZE * 4 + 8];

		for (int i = 0, j = 0; j < LOG2VT_SIZE; i++) {
			// Same curve unscaled and truncated: index 0 is 65536, index 512 is 32768, and the
			// last pair is 1.
			int tmp = (int) (Math.pow(2.0, (LOG2VT_DYN_BITS - (double) i / LOG2VT_DYN_RES)));

			table[j++] = tmp;
			table[j++] = -tmp;
		}

		// clear after flag.
		for (int i = LOG2VT_SIZE; i < LOG2VT_SIZE * 4 + 8; i++) {
			table[i] = 0;
		}

		return _LOG2V_TABLE_I = table;
	}

	// ***********************************************
	// POW2 TABLE
	// ***********************************************

	// 1 / (2^13). table resolution 13bits. (pow2t stands for Table-pow2)
	final static int POW2T_OCTV_BITS = 13;

	final static int POW2T_OCTV_RES = (1 << POW2T_OCTV_BITS);

	final static int POW2T_OCTV_MASK = (1 << POW2T_OCTV_BITS) - 1;

	// log value which is from max amp to 1
	private final static double _POW2T_LOGE = 11818.557774962388;

	static int toPow2tIndexValue(float val) {
		if (val <= 1.0f) {
			return 0;
		}

		// 8192 index steps per doubling: 2.0 gives 8192 and 4.0 gives 16384. Values at or below 1,
		// and NaN, give 0.
		return (int) (Math.log(val) * _POW2T_LOGE + 0.5);
	}

	static int toPow2tIndexValue(double val) {
		if (val <= 1.0) {
			return 0;
		}

		return (int) (Math.log(val) * _POW2T_LOGE + 0.5);
	}

	// 8192 times pow(), one octave.
	private int[] _POW2_TABLE = null;

	int[] getPOW2_TABLE() {
		if (_POW2_TABLE != null) {
			return _POW2_TABLE;
		}

		// exponent offset.
		final int ofs = 30;

		int[] table = new int[POW2T_OCTV_RES];

		for (int i = 0; i < POW2T_OCTV_RES; i++) {
			// Entry i = round(2^(30 + i/8192)): entry 0 is 2^30, entry 4096 is 1518500250, and
			// entry 8191 is just under 2^31. A larger offset would push entries past the int
			// range.
			table[i] = (int) (Math.pow(2.0, (double) ofs + (double) i / POW2T_OCTV_RES) + 0.5);
		}

		return _POW2_TABLE = table;
	}

	// 128 step resolution, total 128 rs value.
	// cached value is pow2T index value.
	private int[] _POW2T_RS_TABLE = null;

	int[] getPOW2T_RS_TABLE() {
		if (_POW2T_RS_TABLE != null) {
			return _POW2T_RS_TABLE;
		}

		int[] table = new int[POW2T_OCTV_RES / 64];

		// E-G counter upper 4bit and mod value(0 to 3) index.
		for (int i = 0; i < 30; i++) {
			// Entries 0-29 run from 30 down to 1; entries 30-127 stay 0.
			table[i] = 30 - i;
		}

		for (int i = 30; i < POW2T_OCTV_RES / 64; i++) {
			table[i] = 0;
		}

		return _POW2T_RS_TABLE = table;
	}

	// MIDI key range, scale * 12
	// Because this value is added _POW2_TABLE index value, this is log value.
	private int[] _POW2T_KEY_TABLE = null;

	int[] getPOW2T_KEY_TABLE() {
		if (_POW2T_KEY_TABLE != null) {
			return _POW2T_KEY_TABLE;
		}

		int[] table = new int[128];

		for (int i = 0; i < 128; i++) {
			// round(key * 8192 / 12): key 12 gives 8192 (one octave), key 1 gives 683, key 127
			// gives 86699.
			table[i] = (int) ((double) i / 12 * POW2T_OCTV_RES + 0.5);
		}

		return _POW2T_KEY_TABLE = table;
	}

	// ***********************************************
	// EG TABLE.
	// ***********************************************

	// logarithmatic volume table size. 4096 resolusion to the total level.
	// (logarithmatic volume level 0 to 2^-N)
	final static int EG_MAX_LEVEL_BITS = 12;

	final static int EG_MAX_LEVEL = 1 << EG_MAX_LEVEL_BITS;

	// E-G max counter means 1フレームもかけない時間なので残す必要はない.
	final static int EG_MAX_CNT_BITS = 30;

	final static int EG_MAX_CNT = 1 << EG_MAX_CNT_BITS;

	final static int EG_CNT_FP = EG_MAX_CNT_BITS - EG_MAX_LEVEL_BITS;

	// 32dB volume can represent.
	final static int EG_ENV_DYN_BITS = 13;

	final static int EG_ENV_DYN = 1 << EG_ENV_DYN_BITS;

	// E-G minus point.
	final static int EG_CNT_ENV_ATK = 0;

	// sustain bottom step shifted into counter range.
	final static int EG_CNT_ENV_BTM = 104 << 23;

	// E-G constant values regarding envelope descend.
	final static int EG_SUSTAIN_BTM = 104;

	// E-G rate time (sec)
	final static double EG_REFERENCE_TIME = 16.0;

	final static double EG_SOUND_OFF_TIME = 1.0 / 32.0;

	// total level(volume) value to log2vt index.
	private int[] _EG_TOTAL_LEVEL_TABLE = null;

	int[] getEG_TOTAL_LEVEL_TABLE() {
		if (_EG_TOTAL_LEVEL_TABLE != null) {
			return _EG_TOTAL_LEVEL_TABLE;
		}

		int[] table = new int[256];

		for (int i = 0; i < 128; i++) {
			// Levels 0-127 map to i * 64, so 127 gives 8128. Levels 128-255 clamp to 8192, so any
			// byte-sized level is a legal index.
			table[i] = (i << (POW2T_OCTV_BITS - 7));
		}

		for (int i = 128; i < 256; i++) {
			table[i] = POW2T_OCTV_RES;
		}

		return _EG_TOTAL_LEVEL_TABLE = table;
	}

	// E-G attack mode's increse r value up. 0 to 1.
	// key-on is added total level value to reference this table as log2v index.
	// This table contains 0 resistance value (-inf).
	private int[] _EG_LEVEL_TABLE_UP = null;

	// E-G delay mode's decrease r level down.
	// key-on is substracted from total level value to reference this table as
	// log2v index.
	private int[] _EG_LEVEL_TABLE_DW = null;

	int[] getEG_LEVEL_TABLE_DW() {
		if (_EG_LEVEL_TABLE_DW != null) {
			return _EG_LEVEL_TABLE_DW;
		}

		// 0 to 1.
		int[] table = new int[EG_MAX_LEVEL];

		for (int i = 0; i < EG_MAX_LEVEL; i++) {
			// Level i becomes the even log2 index 2i, worth 2^(-i/256): level 256 reads 0.5 from
			// getLOG2V_TABLE.
			table[i] = i << 1;
		}

		return _EG_LEVEL_TABLE_DW = table;
	}

	int[] getEG_LEVEL_TABLE_UP() {
		if (_EG_LEVEL_TABLE_UP != null) {
			return _EG_LEVEL_TABLE_UP;
		}

		// 0 to 1.
		int[] table = new int[EG_MAX_LEVEL];

		for (int i = 0; i < EG_MAX_LEVEL; i++) {
			// Linear level i/4096 as a log2 index: level 0 gives 8192 (the zero slot), 1 gives
			// 6144, 2048 gives 512, and 4095 gives 0.
			table[i] = toLog2vtIndexValue(i / (double) EG_MAX_LEVEL);
		}

		return _EG_LEVEL_TABLE_UP = table;
	}

	// E-G rate value up.
	private int[] _EG_KEY_TABLE = null;

	// left 128 table is zero.
	// 128 to 255 are key scaled values in 8192 steps per 48.
	int[] getEG_KEY_TABLE() {
		if (_EG_KEY_TABLE != null) {
			return _EG_KEY_TABLE;
		}

		int[] table = new int[256];

		// always a=0.
		for (int i = 0; i < 128; i++) {
			table[i] = 0;
		}

		for (int i = 128, j = 1; i < 256; i++, j++) {
			// Truncated, not rounded: index 128 gives 170, 175 gives 8192, 255 gives 21845.
			table[i] = (int) ((double) j / 48 * POW2T_OCTV_RES);
		}

		return _EG_KEY_TABLE = table;
	}

	// table size is POW2T_OCTV_RES / 64.
	private int[] _EG_POW2T_RS_TABLE = null;

	int[] getEG_POW2T_RS_TABLE() {
		if (_EG_POW2T_RS_TABLE != null) {
			return _EG_POW2T_RS_TABLE;
		}

		int[] table = new int[POW2T_OCTV_RES / 64];
		int i = 0;

		// E-G counter upper 4bit is shifted mod value.
		for (; i <= EG_MAX_CNT_BITS; i++) {
			// 30bit, 29bit, 28bit, 27bit ...
			table[i] = EG_MAX_CNT_BITS - i;
		}

		// This loop restarts at 30, not 31, so the 0 the first loop wrote there becomes 1. Entries
		// run from 30 down to 1 and none is 0.
		for (i = EG_MAX_CNT_BITS; i < POW2T_OCTV_RES / 64; i++) {
			// 最小1なぜか0だと速くなる。大幅 修正
			table[i] = 1;
		}

		return _EG_POW2T_RS_TABLE = table;
	}

	// level per second.
	private int[] _EG_CNT_GATE_TABLE = null;

	int[] getEG_CNT_GATE_TABLE() {
		if (_EG_CNT_GATE_TABLE != null) {
			return _EG_CNT_GATE_TABLE;
		}

		int[] table = new int[EG_SUSTAIN_BTM + 25];

		// attack mode.
		for (int i = 0; i < EG_SUSTAIN_BTM; i++) {
			// 30 - 23 = 7 bit
			table[i] = i << (EG_MAX_CNT_BITS - 7);
		}

		// Entries 104-128 clamp to EG_CNT_ENV_BTM (872415232), the value entry 104 would have had.
		// That value is below EG_MAX_CNT, and entry 1 is 8388608.
		for (int i = EG_SUSTAIN_BTM; i < EG_SUSTAIN_BTM + 25; i++) {
			table[i] = EG_CNT_ENV_BTM;
		}

		return _EG_CNT_GATE_TABLE = table;
	}

	/**
	 * Reads LFO_MAX_FREQ although it is declared later. This works only while LFO_MAX_FREQ is a
	 * compile-time constant; otherwise this field would be 0.
	 */
	private static float LFO_MAX_FREQf = (float) SynthData.LFO_MAX_FREQ;

	// LFO.
	static int lfoTimerCoef(float sampleRate, int lfoCx) {
		float maxLfoFreq = LFO_MAX_FREQf;

		// resolution is greater than sampling rate.
		float skip = (sampleRate / maxLfoFreq / (LFO_WAVE_TABLE_SIZE >> 1));

		// skip = sampleRate / 32 / 128, held at 1 or more for rates under 4096 Hz. At 44100 Hz
		// skip is about 10.77, and lfoCx 1 gives about 99728946. An lfoCx of 0 throws
		// ArithmeticException from the integer division.
		if (skip < 1) {
			skip = 1;
		}
		return (int) ((LFO_TIMER_INIT_VALUE / lfoCx / skip) + 0.5f);
	}

	static int lfoTimerCoef(double sampleRate, int lfoCx) {
		// resolution is greater than sampling rate.
		double skip = (sampleRate / LFO_MAX_FREQ / (LFO_WAVE_TABLE_SIZE >> 1));

		if (skip < 1) {
			skip = 1;
		}
		// Same formula in double precision. The float overload can differ from it by a few units.
		return (int) ((LFO_TIMER_INIT_VALUE / lfoCx / skip) + 0.5);
	}

	// LFO wave table bit size.
	final static int LFO_WAVE_TABLE_SIZE_BITS = 8;

	final static int LFO_WAVE_TABLE_SIZE = 1 << LFO_WAVE_TABLE_SIZE_BITS;

	// LFO max frequency is 32.0Hz, timer resolution * LFO_WAVE_TABLE_SIZE.
	final static double LFO_MAX_FREQ = 32.0;

	// LFO timer init value. float value is 1.0f.
	final static int LFO_TIMER_INIT_VALUE = 1 << 30;

	// signed triangle waveform
	// 8192 range. Upper 4 bits are used for Vibrato, lower 8 bits are used for
	// Amplitude Modulation.
	// displays how many octaves are changed or how much volume is changed.
	private int[][] _LFO_WAVE_TABLES = null;

	int[][] getLFO_WAVE_TABLES() {
		if (_LFO_WAVE_TABLES != null) {
			return _LFO_WAVE_TABLES;
		}

		// Each table has 256 entries on a full scale of 8192. Even indices hold a signed wave in
		// -8192..8192, and odd indices an unsigned wave in 0..8192.
		int[][] table = new int[4][];

		// triangle
		table[0] = new int[LFO_WAVE_TABLE_SIZE];

		// Even entries rise by 128 per step from 0 to 7936, fall from 8192 to 256, then repeat
		// mirrored below zero.
		for (int i = 0; i < LFO_WAVE_TABLE_SIZE / 4; i += 2) {
			int tmp = (int) ((i / 64.0) * (1 << POW2T_OCTV_BITS));

			table[0][i] = tmp;
			table[0][i + LFO_WAVE_TABLE_SIZE / 4] = (1 << POW2T_OCTV_BITS) - tmp;
			table[0][i + LFO_WAVE_TABLE_SIZE / 2] = -tmp;
			table[0][i + LFO_WAVE_TABLE_SIZE / 4 * 3] = tmp - (1 << POW2T_OCTV_BITS);
		}

		// Odd entries rise from 0 to 8064 over the first half and fall from 8192 to 128 over the
		// second.
		for (int i = 0; i < LFO_WAVE_TABLE_SIZE / 2; i += 2) {
			int tmp = (int) ((i / 128.0) * (1 << POW2T_OCTV_BITS));

			table[0][i + 1] = tmp;
			table[0][i + LFO_WAVE_TABLE_SIZE / 2 + 1] = (1 << POW2T_OCTV_BITS) - tmp;
		}

		// square.
		table[1] = new int[LFO_WAVE_TABLE_SIZE];

		// 強制的にべたぞりにするため
		for (int i = 0; i < LFO_WAVE_TABLE_SIZE / 2; i += 2) {
			// Even entries: +8192, then -8192. Odd entries: 0, then 8192.
			table[1][i] = 1 << POW2T_OCTV_BITS;
			table[1][i + LFO_WAVE_TABLE_SIZE / 2] = -(1 << POW2T_OCTV_BITS);

			// 96か?96ならセンター位置
			table[1][i + 1] = 0;
			table[1][i + LFO_WAVE_TABLE_SIZE / 2 + 1] = (1 << POW2T_OCTV_BITS);
		}

		// saw.
		table[2] = new int[LFO_WAVE_TABLE_SIZE];

		for (int i = 0; i < LFO_WAVE_TABLE_SIZE; i += 2) {
			// Even entries fall from 8192 to -8064; odd entries rise from 0 to 8128 at half that
			// slope.
			table[2][i] = (1 << POW2T_OCTV_BITS) - (int) ((i / 128.0) * (1 << POW2T_OCTV_BITS));

			// のこぎり波
			table[2][i + 1] = (int) ((i / 256.0) * (1 << POW2T_OCTV_BITS));
		}

		// random. do twice generate random operation ( when FL mode always same
		// time).
		// 00桁が0から255の値
		table[3] = new int[LFO_WAVE_TABLE_SIZE];

		for (int i = 0; i < LFO_WAVE_TABLE_SIZE; i += 2) {
			// One draw per pair, so the signed and unsigned entries move together. The values are
			// fixed once the table is built.
			double tmp = Math.random();
			table[3][i + 1] = (int) (tmp * (1 << POW2T_OCTV_BITS));
			table[3][i] = (int) ((tmp * 2 - 1) * (1 << POW2T_OCTV_BITS));
		}

		return _LFO_WAVE_TABLES = table;
	}

	private int[] _MUL_TABLE = null;

	// 8192, log of multiple value.
	// multiple value is : 0.5, 1, 2,. 3, 4
	// index 0 is like 0.5
	int[] getMUL_TABLE() {
		if (_MUL_TABLE != null) {
			return _MUL_TABLE;
		}

		int[] table = new int[16];

		// log value. value is 8192.
		for (int i = 1; i < 16; i++) {
			// round(8192 * log2 i): 1 gives 0, 2 gives 8192, 3 gives 12984, 15 gives 32005. The
			// loop starts at 1 because log(0) is -infinity; entry 0 is then set to -8192, one
			// octave down.
			table[i] = (int) (Math.log(i) * _POW2T_LOGE + 0.5);
		}

		// set 0.5
		table[0] = -POW2T_OCTV_RES;

		return _MUL_TABLE = table;
	}
}
