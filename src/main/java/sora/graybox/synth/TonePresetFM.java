package sora.graybox.synth;

// 音色はコンフィグファイル経由だと 一行につき複製してるのだが
// かき方どうにかすればいい
// DOTO:文字列から直接数字変換してるのはいいけど 3項計算式つかってコード量をへらしてもいい
public class TonePresetFM {
	// MusicTool用に変換している。 FM4で共通の値
	public char[] toneName = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };

	/**
	 * Two-operator preset: operator fields end in _0 and _1. The defaults here must match reset(),
	 * which writes the same values back.
	 */
	public int key = 64; // 音程 100セントは12で割るとよい 4比で付け加えるモード

	public int pan = 64; // パンニング

	public int lfoWave = 0; // LFO波形

	public int lfoFreq = 2048; // LFOフリクエンシー

	// 4OP系の変数
	public int fl = 127;

	public int strc = 0; // ストラクチャーコントロール

	public int tlVelCtrl_0 = 0; /* Velocityで参照するCh(OP1,2,3,4)の選択 */

	public int mul_0 = 1;

	public int tune_0 = 8192; // Tune値 100セントですよ

	public int lms_0 = 0; // L-M-S

	public int wave_0 = 0; // 波形

	public int tl_0 = 0; // Total Level

	public int ar_0 = 124; // Attack Rate

	public int dr_0 = 100; // Decay Rate

	public int sl_0 = 0; // Sustain Level

	public int rr_0 = 120; // Release Rate

	public int kf_0 = 0; // KeyFollow

	public int kfStart_0 = 48; // Keyscaling開始のオフセット

	// 4OP系の変数
	public int tlVelCtrl_1 = 0; /* Velocityで参照するCh(OP1,2,3,4)の選択 */

	public int mul_1 = 1;

	public int tune_1 = 8192; // Tune値 100セントですよ

	public int lms_1 = 0; // L-M-S

	public int wave_1 = 0; // 波形

	public int tl_1 = 0; // Total Level

	public int ar_1 = 124; // Attack Rate

	public int dr_1 = 100; // Decay Rate

	public int sl_1 = 0; // Sustain Level

	public int rr_1 = 120; // Release Rate

	public int kf_1 = 0; // KeyFollow

	public int kfStart_1 = 48; // Keyscaling開始のオフセット

	// *************************************************************************************************
	// コピー。アレイは不可
	// 直接配列を設定
	public void copy(TonePresetFM ref) {
		// Copies element by element into this object's own toneName, so the two presets never
		// share the array. Both arrays need at least 16 entries, and a null ref throws
		// NullPointerException.
		for (int i = 0; i < 16; i++) {
			toneName[i] = ref.toneName[i];
		}
		key = ref.key;
		pan = ref.pan;
		lfoWave = ref.lfoWave;
		lfoFreq = ref.lfoFreq;

		// 4OP系の変数
		fl = ref.fl;
		strc = ref.strc;

		// Each field is copied by its own line, so a field added to the class keeps its old value
		// here until a line is added.
		tlVelCtrl_0 = ref.tlVelCtrl_0; /* Velocityで参照するCh(OP1,2,3,4)の選択 */
		mul_0 = ref.mul_0;
		tune_0 = ref.tune_0;
		lms_0 = ref.lms_0;
		wave_0 = ref.wave_0;
		tl_0 = ref.tl_0;
		ar_0 = ref.ar_0;
		dr_0 = ref.dr_0;
		sl_0 = ref.sl_0;
		rr_0 = ref.rr_0;
		kf_0 = ref.kf_0;
		kfStart_0 = ref.kfStart_0;

		// 4OP系の変数
		tlVelCtrl_1 = ref.tlVelCtrl_1; /* Velocityで参照するCh(OP1,2,3,4)の選択 */
		mul_1 = ref.mul_1;
		tune_1 = ref.tune_1;
		lms_1 = ref.lms_1;
		wave_1 = ref.wave_1;
		tl_1 = ref.tl_1;
		ar_1 = ref.ar_1;
		dr_1 = ref.dr_1;
		sl_1 = ref.sl_1;
		rr_1 = ref.rr_1;
		kf_1 = ref.kf_1;
		kfStart_1 = ref.kfStart_1;
	}

	// 設定ファイルを読み出すとき用
	public void reset() {
		// Restores the field initializer values. A field added to the class needs a line here as
		// well as in copy.
		for (int i = 0; i < 16; i++) {
			toneName[i] = ' ';
		}
		key = 64;
		pan = 64;
		lfoWave = 0;
		lfoFreq = 2048;

		// 4OP系の変数
		fl = 127;
		strc = 0;

		tlVelCtrl_0 = 0;
		mul_0 = 1;
		tune_0 = 8192;
		lms_0 = 0;
		wave_0 = 0;
		tl_0 = 0;
		ar_0 = 124;
		dr_0 = 100;
		sl_0 = 0;
		rr_0 = 120;
		kf_0 = 0;
		kfStart_0 = 48; // Keyscaling開始のオフセット

		// 4OP系の変数
		tlVelCtrl_1 = 0;
		mul_1 = 1;
		tune_1 = 8192;
		lms_1 = 0;
		wave_1 = 0;
		tl_1 = 0;
		ar_1 = 124;
		dr_1 = 100;
		sl_1 = 0;
		rr_1 = 120;
		kf_1 = 0;
		kfStart_1 = 48; // Keyscaling開始のオフセット
	}

}
