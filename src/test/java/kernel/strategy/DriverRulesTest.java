package kernel.strategy;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules the drivers' plans rest on. */
class DriverRulesTest {

	/** The distance driven in rounds of 0.01 by a driver at 3 whose action, set up by the given step, runs until it is done. */
	private static double covered(DefaultProactiveStrategy driver, IBehaviorAction action, Runnable setUp) {
		// Set directly, before setUp, so the action starts from speed 3.
		driver.velocity = 3;
		driver.roundDuration = 0.01;
		setUp.run();
		action.actionStart();
		double covered = 0;
		// Adds the distance of each round before stepping: 3 × 0.01 = 0.03 at the start. The loop
		// never ends if the action is never done.
		while (!action.actionIsDone()) {
			covered += driver.velocity * driver.roundDuration;
			action.actionStep();
		}
		return covered;
	}

	@Test
	void aSpeedChangeCoversTheDistanceItWasGiven() {
		// slowing from 3 to 1 over 4, as behind a slower car ahead
		Behavior_Driver driver = new Behavior_Driver();
		Behavior_Driver.ActionAccelerate acc = driver.new ActionAccelerate();
		// The 0.05 tolerance is under two rounds at the start speed.
		assertEquals(4, covered(driver, acc, () -> { acc.setVEnd(1); acc.setDistance(4); }), 0.05, "Behavior_Driver");
		Behavior_Driver_WH whDriver = new Behavior_Driver_WH();
		Behavior_Driver_WH.ActionAccelerate whAcc = whDriver.new ActionAccelerate();
		assertEquals(4, covered(whDriver, whAcc, () -> { whAcc.setVEnd(1); whAcc.setDistance(4); }), 0.05, "Behavior_Driver_WH");
	}
}
