package emil.message;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. */
public enum Modal {
	ASSERTION, SANCTION
}
