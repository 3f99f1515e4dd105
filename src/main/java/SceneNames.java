public interface SceneNames
{
	/** The tile pack of each stage, read as /scene/<name>; same order as Updatable.levelNames. */
	String[] sceneFiles = {
		"allEffect.pak",
		"redAndbel.pak",
		"yellow.pak",
		"back.pak",
		"fly.pak",
		"laser.pak",
		"stone.pak",
		"stone2.pak",
		"others.pak",
		"appear.pak",
	};
}
