package emil;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. */
public enum Actions {
	MAKE_PERSISTENT_REQ
}
