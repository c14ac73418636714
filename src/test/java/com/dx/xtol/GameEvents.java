package com.dx.xtol;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The lines that the native game stand-in writes, one per event it receives. */
public final class GameEvents {

	private static final Path FILE = Paths.get(System.getenv("XTOL_GAME_EVENTS"));

	public static void clear() throws IOException {
		new FileOutputStream(FILE.toFile()).close();
	}

	public static List<String> read() throws IOException {
		return Files.readAllLines(FILE, StandardCharsets.UTF_8);
	}
}
