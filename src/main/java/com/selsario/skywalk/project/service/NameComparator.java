package com.selsario.skywalk.project.service;

import java.io.File;
import java.util.Comparator;

/**
 * Orders folders by name, ignoring case.
 */
public class NameComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
