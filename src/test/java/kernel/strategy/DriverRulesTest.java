package kernel.strategy;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules the drivers' plans rest on. */
class DriverRulesTest {

	/** The distance driven from the start of the action, in rounds of 0.01, until it is done. */
	private static double covered(DefaultProactiveStrategy driver, IBehaviorAction action) {
		driver.roundDuration = 0.01;
		action.actionStart();
		double covered = 0;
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
		driver.velocity = 3;
		acc.setVEnd(1);
		acc.setDistance(4);
		assertEquals(4, covered(driver, acc), 0.05, "Behavior_Driver");

		Behavior_Driver_WH whDriver = new Behavior_Driver_WH();
		Behavior_Driver_WH.ActionAccelerate whAcc = whDriver.new ActionAccelerate();
		whDriver.velocity = 3;
		whAcc.setVEnd(1);
		whAcc.setDistance(4);
		assertEquals(4, covered(whDriver, whAcc), 0.05, "Behavior_Driver_WH");
	}
}
