package com.obvora.drfreecell.game;

// Animation parameters of a scoreboard; ScoreBoard creates one and nothing reads it yet.
public class AnimParams
{
}
