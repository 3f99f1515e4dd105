public interface Updatable
{
	/**
	 * One scene per stage, in the order of the rows of SpriteNames.spriteIndexTable. TileMap reads
	 * /scene/<name>.bin.
	 */
	String[] levelNames = {
		"allEffect",
		"redAndbel",
		"yellow",
		"back",
		"fly",
		"laser",
		"stone",
		"stone2",
		"others",
		"appear",
	};

	void update();
}
