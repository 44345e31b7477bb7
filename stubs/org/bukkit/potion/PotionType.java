// Stand-in for the Paper server API (not the real server): base potion types.
package org.bukkit.potion;

public enum PotionType { WATER, SLOWNESS, SWIFTNESS, HEALING, HARMING, POISON, REGENERATION, STRENGTH, WEAKNESS }
