/*
 * Chooses a tick step for one axis so that the step, multiplied by the caller's scale, stays near
 * baseSize. Free steps follow 1, 2, 5 times a power of ten; locked steps are pi times a power of
 * two.
 */
package be.selmeria.gesture;

class AxisTicks {
	float value;
	int mantissa;
	int exponent;
	float scale;

	private final float baseSize;
	private final float maxBound;
	private final float upperStep;
	private final float minBound;
	private final float lowerStep;
	private boolean angular = false;

	AxisTicks(float baseSize) {
		this.baseSize = baseSize;
		// The target band runs from baseSize/√2 to baseSize·√2. upperStep and lowerStep,
		// baseSize·√2.5 and baseSize/√2.5, gate the jumps between 5 and 2, because those steps
		// differ by 2.5 rather than 2.
		maxBound = (float) (baseSize * Math.sqrt(2.0D));
		upperStep = (float) (baseSize * Math.sqrt(2.5D));
		minBound = maxBound / 2.0F;
		lowerStep = upperStep / 2.5F;
		this.reset(false);
	}

	private void reset(boolean angular) {
		this.value = this.baseSize * (float) (angular ? Math.PI : 1.0D);
		this.mantissa = 1;
		this.exponent = 0;
		this.scale = (float) (angular ? Math.PI : 1.0D);
		this.angular = angular;
	}

	private void updateScale(boolean angular) {
		scale = !angular ? (float) (mantissa * Math.pow(10.0D, exponent)) :
							(float)(Math.PI * Math.pow(2.0D, exponent));
	}

	boolean normalize(float scale, boolean locked) {
		// The two step sequences share no steps, so switching between locked and free starts again
		// from the base step.
		if(locked != angular)
			reset(locked);

		this.value = scale * this.scale;
		boolean changed = false;

		// Example with baseSize 100 and step 1: scale 300 gives value 300. Halving gives 150 with
		// mantissa 5 and exponent -1, so the step is 0.5. 150 is not above upperStep (about
		// 158.1), so the loop stops and scale becomes 0.5.
		for(; this.value > maxBound; changed = true) {
			if(locked) {
				this.value /= 2.0F;
				--this.exponent;
				continue;
			}

			if(mantissa == 5) {
				if(value > upperStep) {
					value /= 2.5F;
					mantissa = 2;
				} else {
					break;
				}
			} else {
				value /= 2.0F;
				if(mantissa != 1) {
					mantissa = 1;
				} else {
					mantissa = 5;
					--exponent;
				}
			}
		}

		while(this.value < minBound) {
			if(locked) {
				this.value *= 2.0F;
				++this.exponent;
			} else {
				if(mantissa == 2) {
					if(this.value < lowerStep) {
						this.value *= 2.5F;
						mantissa = 5;
					} else {
						break;
					}
				} else {
					value *= 2.0F;
					if(mantissa == 1) {
						mantissa = 2;
					} else {
						mantissa = 1;
						++exponent;
					}
				}
			}

			changed = true;
		}

		if(changed) updateScale(locked);

		return changed;
	}
}
