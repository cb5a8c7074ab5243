/*
 * Holds two sets of sticker names, selected and pending, each sorted in natural string order
 * without duplicates.
 */
package com.lantavel.colorcam.beautysticker;

import java.util.Set;
import java.util.TreeSet;

public class StickerSelection {
    public Set<String> selectedNames = new TreeSet<>();
    public Set<String> pendingNames = new TreeSet<>();
}
