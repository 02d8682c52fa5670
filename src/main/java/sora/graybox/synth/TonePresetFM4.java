package sora.graybox.synth;

/**
 * Four-operator counterpart of TonePresetFM: the same shared fields, plus operator sets _0 to _3
 * with identical defaults. No common type links the two classes, so neither copy accepts the other
 * kind.
 */
public class TonePresetFM4 {

	// MusicTool用に変換している。
	public char[] toneName = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };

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

	// 4OP系の変数
	public int tlVelCtrl_2 = 0; /* Velocityで参照するCh(OP1,2,3,4)の選択 */

	public int mul_2 = 1;

	public int tune_2 = 8192; // Tune値 100セントですよ

	public int lms_2 = 0; // L-M-S

	public int wave_2 = 0; // 波形

	public int tl_2 = 0; // Total Level

	public int ar_2 = 124; // Attack Rate

	public int dr_2 = 100; // Decay Rate

	public int sl_2 = 0; // Sustain Level

	public int rr_2 = 120; // Release Rate

	public int kf_2 = 0; // KeyFollow

	public int kfStart_2 = 48; // Keyscaling開始のオフセット

	// 4OP系の変数
	public int tlVelCtrl_3 = 0; /* Velocityで参照するCh(OP1,2,3,4)の選択 */

	public int mul_3 = 1;

	public int tune_3 = 8192; // Tune値 100セントですよ

	public int lms_3 = 0; // L-M-S

	public int wave_3 = 0; // 波形

	public int tl_3 = 0; // Total Level

	public int ar_3 = 124; // Attack Rate

	public int dr_3 = 100; // Decay Rate

	public int sl_3 = 0; // Sustain Level

	public int rr_3 = 120; // Release Rate

	public int kf_3 = 0; // KeyFollow

	public int kfStart_3 = 48; // Keyscaling開始のオフセット

	// *************************************************************************************************
	// コピー。アレイは不可
	// 直接配列を設定
	public void copy(TonePresetFM4 ref) {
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

		// The four operator blocks are copied one by one in the same order as declared. A field
		// missing here keeps its previous value after copy.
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

		// 4OP系の変数
		tlVelCtrl_2 = ref.tlVelCtrl_2; /* Velocityで参照するCh(OP1,2,3,4)の選択 */
		mul_2 = ref.mul_2;
		tune_2 = ref.tune_2;
		lms_2 = ref.lms_2;
		wave_2 = ref.wave_2;
		tl_2 = ref.tl_2;
		ar_2 = ref.ar_2;
		dr_2 = ref.dr_2;
		sl_2 = ref.sl_2;
		rr_2 = ref.rr_2;
		kf_2 = ref.kf_2;
		kfStart_2 = ref.kfStart_2;

		// 4OP系の変数
		tlVelCtrl_3 = ref.tlVelCtrl_3; /* Velocityで参照するCh(OP1,2,3,4)の選択 */
		mul_3 = ref.mul_3;
		tune_3 = ref.tune_3;
		lms_3 = ref.lms_3;
		wave_3 = ref.wave_3;
		tl_3 = ref.tl_3;
		ar_3 = ref.ar_3;
		dr_3 = ref.dr_3;
		sl_3 = ref.sl_3;
		rr_3 = ref.rr_3;
		kf_3 = ref.kf_3;
		kfStart_3 = ref.kfStart_3;
	}

	// 設定ファイルを読み出すとき用
	public void reset() {
		// Restores the field initializer values for the shared fields and all four operator sets.
		// Any new field needs a line here and in copy to stay in step.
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

		// 4OP系の変数
		tlVelCtrl_2 = 0;
		mul_2 = 1;
		tune_2 = 8192;
		lms_2 = 0;
		wave_2 = 0;
		tl_2 = 0;
		ar_2 = 124;
		dr_2 = 100;
		sl_2 = 0;
		rr_2 = 120;
		kf_2 = 0;
		kfStart_2 = 48; // Keyscaling開始のオフセット

		// 4OP系の変数
		tlVelCtrl_3 = 0;
		mul_3 = 1;
		tune_3 = 8192;
		lms_3 = 0;
		wave_3 = 0;
		tl_3 = 0;
		ar_3 = 124;
		dr_3 = 100;
		sl_3 = 0;
		rr_3 = 120;
		kf_3 = 0;
		kfStart_3 = 48; // Keyscaling開始のオフセット
	}

}
