/*
 * Tracks a stress level per wheel from the latest accelerometer reading. Each update adds load
 * scaled by the frame time, with weights that depend on the sign of x and z and on the configured
 * drive system. It then caps each wheel at MAX_STRESS, subtracts cooling and floors at zero; the
 * getters return the result.
 */
package com.raldalor.apps.geemeter;

public class TireStress {
	public static final float MAX_STRESS = 1.0f;
	private static final float LOAD_1 = 1.0f;
	private static final float LOAD_2 = 0.95f;
	private static final float LOAD_3 = 0.9f;
	private static final float LOAD_4 = 0.7f;
	private float stressFL;
	private float stressFR;
	private float stressRL;
	private float stressRR;

	public TireStress() {
	}
	
	public void update(float delta) {
		// Zero, negative or NaN delta returns before any change, since NaN fails the comparison.
		if (!(delta > 0)) {
			return;
		}
		
		Acceleration lastAcc = Common.accListener.getLastValue();
		float x = lastAcc.x;
		float y = lastAcc.y;
		float z = lastAcc.z;
		
		if (Config.wheelsDriveSystem == Config.FWD) {
			// Negative x loads the left wheels at full weight and the right at LOAD_4; e.g. x =
			// -2, delta = 0.1 adds 0.2 to FL and RL and 0.14 to FR and RR.
			if (x < 0) {
				stressFL += -x * LOAD_1 * delta;
				stressRL += -x * LOAD_1 * delta;
				stressFR += -x * LOAD_4 * delta;
				stressRR += -x * LOAD_4 * delta;
			}
			if (x > 0) {
				stressFR += x * LOAD_1 * delta;
				stressRR += x * LOAD_1 * delta;
				stressFL += x * LOAD_4 * delta;
				stressRL += x * LOAD_4 * delta;
			}
			if (z > 0) {
				stressFL += z * LOAD_1 * delta;
				stressFR += z * LOAD_1 * delta;
				stressRL += z * LOAD_3 * delta;
				stressRR += z * LOAD_3 * delta;
			}
			// For negative z only the front wheels are loaded here; the RWD branch loads only the
			// rears and WD4 loads all four.
			if (z < 0) {
				stressFL += -z * LOAD_1 * delta;
				stressFR += -z * LOAD_1 * delta;
			}
		}
		
		if (Config.wheelsDriveSystem == Config.RWD) {
			if (x < 0) {
				stressFL += -x * LOAD_1 * delta;
				stressRL += -x * LOAD_1 * delta;
				stressFR += -x * LOAD_4 * delta;
				stressRR += -x * LOAD_4 * delta;
			}
			if (x > 0) {
				stressFR += x * LOAD_1 * delta;
				stressRR += x * LOAD_1 * delta;
				stressFL += x * LOAD_4 * delta;
				stressRL += x * LOAD_4 * delta;
			}
			if (z > 0) {
				stressFL += z * LOAD_1 * delta;
				stressFR += z * LOAD_1 * delta;
				stressRL += z * LOAD_3 * delta;
				stressRR += z * LOAD_3 * delta;
			}
			if (z < 0) {
				stressRL += -z * LOAD_1 * delta;
				stressRR += -z * LOAD_1 * delta;
			}
		}

		if (Config.wheelsDriveSystem == Config.WD4) {
			if (x < 0) {
				stressFL += -x * LOAD_1 * delta;
				stressRL += -x * LOAD_1 * delta;
				stressFR += -x * LOAD_4 * delta;
				stressRR += -x * LOAD_4 * delta;
			}
			if (x > 0) {
				stressFR += x * LOAD_1 * delta;
				stressRR += x * LOAD_1 * delta;
				stressFL += x * LOAD_4 * delta;
				stressRL += x * LOAD_4 * delta;
			}
			if (z > 0) {
				stressFL += z * LOAD_1 * delta;
				stressFR += z * LOAD_1 * delta;
				stressRL += z * LOAD_3 * delta;
				stressRR += z * LOAD_3 * delta;
			}
			if (z < 0) {
				stressFL += -z * LOAD_3 * delta;
				stressFR += -z * LOAD_3 * delta;
				stressRL += -z * LOAD_2 * delta;
				stressRR += -z * LOAD_2 * delta;
			}
		}

		// The cap comes before cooling, so a saturated wheel ends each update at MAX_STRESS minus
		// the cooling amount.
		if (stressFL > MAX_STRESS) {
			stressFL = MAX_STRESS;
		}
		if (stressFR > MAX_STRESS) {
			stressFR = MAX_STRESS;
		}
		if (stressRL > MAX_STRESS) {
			stressRL = MAX_STRESS;
		}
		if (stressRR > MAX_STRESS) {
			stressRR = MAX_STRESS;
		}
		
		// A drive system matching none of the three branches adds no load, so the wheels only
		// cool.
		float coolingFactor = Config.wheelsCoolingFactor * delta; 
		stressFL -= coolingFactor;
		stressFR -= coolingFactor;
		stressRL -= coolingFactor;
		stressRR -= coolingFactor;		
		
		if (stressFL < 0) {
			stressFL = 0;
		}
		if (stressFR < 0) {
			stressFR = 0;
		}
		if (stressRL < 0) {
			stressRL = 0;
		}
		if (stressRR < 0) {
			stressRR = 0;
		}
	}
	
	public float getFL() {
		return stressFL;
	}
	
	public float getFR() {
		return stressFR;
	}
	
	public float getRL() {
		return stressRL;
	}
	
	public float getRR() {
		return stressRR;
	}	
}
