package com.teltezo.manager;

import android.content.Intent;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The two-player target game. The players fit the game's outline to the sheet in TargetActivity,
 * then take turns: each tap marks the current player's shot, which scores when it lands in a zone
 * of the sheet. When both have fired their shots GameOverActivity shows the result.
 */
public class GameActivity extends MainActivity {
    static final int REQUEST_GAME_OVER = 10;
    /**
     * Radius of a bullet hole in inches: in EasyMode a shot this close to a zone counts.
     */
    static final float HOLE_RADIUS = 0.125f;

    enum ShapeType {
        SHAPE_RECTANGLE, SHAPE_RECTANGLE_HOLLOW, SHAPE_CIRCLE, SHAPE_CIRCLE_HOLLOW, SHAPE_LINE,
        SHAPE_PATH, SHAPE_PATH_HOLLOW, SHAPE_OBLONG, SHAPE_OBLONG_HOLLOW
    }

    /**
     * A scoring zone in inches from the sheet's upper-left corner: rectangles give their upper-left
     * corner in centerX/centerY, circles their centre and diameter in width, lines their end point
     * in width/height, paths their outline. fillColor: 8 in play, 1 hit by player 1, 2 by player 2.
     */
    static class HitShape {
        ShapeType shape;
        int fillColor = 8;
        float centerX, centerY, width, height;
        Path path;
        int points;

        HitShape(ShapeType shape, float centerX, float centerY, float width, float height, int points) {
            this.shape = shape;
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
            this.points = points;
        }

        HitShape(ShapeType shape, float... outline) {
            this.shape = shape;
            path = new Path();
            path.moveTo(outline[0], outline[1]);
            for (int i = 2; i < outline.length; i += 2) path.lineTo(outline[i], outline[i + 1]);
            path.close();
        }

        /**
         * True when (x, y) lies in the zone or within reach of it.
         */
        boolean contains(float x, float y, float reach) {
            switch (shape) {
                case SHAPE_CIRCLE:
                case SHAPE_CIRCLE_HOLLOW:
                    return distanceBetween(x, y, centerX, centerY) <= width / 2f + reach;
                case SHAPE_RECTANGLE:
                case SHAPE_RECTANGLE_HOLLOW:
                    float dx = Math.max(Math.max(centerX - x, x - centerX - width), 0);
                    float dy = Math.max(Math.max(centerY - y, y - centerY - height), 0);
                    return Math.hypot(dx, dy) <= reach;
                case SHAPE_LINE:
                    return false;
                default:
                    // The outline in hundredths of an inch, tried at the point and a reach away
                    // in eight directions.
                    Path scaled = new Path(path);
                    android.graphics.Matrix hundredths = new android.graphics.Matrix();
                    hundredths.setScale(100, 100);
                    scaled.transform(hundredths);
                    RectF bounds = new RectF();
                    scaled.computeBounds(bounds, true);
                    Region region = new Region();
                    region.setPath(scaled, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right + 1, (int) bounds.bottom + 1));
                    for (int i = 0; i <= 8; i++) {
                        double angle = i * Math.PI / 4;
                        float r = i == 8 ? 0 : reach;
                        if (region.contains((int) ((x + r * Math.cos(angle)) * 100), (int) ((y + r * Math.sin(angle)) * 100))) return true;
                    }
                    return false;
            }
        }
    }

    static ArrayList<HitShape> rings(float center, int[] points, float... diameters) {
        ArrayList<HitShape> rings = new ArrayList<>();
        for (int i = 0; i < diameters.length; i++) {
            rings.add(new HitShape(ShapeType.SHAPE_CIRCLE, center, center, diameters[i], diameters[i], points[i]));
        }
        return rings;
    }

    static ArrayList<HitShape> rectangles(float width, float height, float... corners) {
        ArrayList<HitShape> rectangles = new ArrayList<>();
        for (int i = 0; i < corners.length; i += 2) {
            rectangles.add(new HitShape(ShapeType.SHAPE_RECTANGLE, corners[i], corners[i + 1], width, height, 1));
        }
        return rectangles;
    }

    /**
     * The zones of each sheet, innermost first, as TargetActivity picks them by game id.
     */
    // PREGAME Battle At Sea 12x18: five ships.
    static ArrayList<HitShape> defaultShapes = new ArrayList<>(Arrays.asList(
            new HitShape(ShapeType.SHAPE_RECTANGLE, 1, 2, 5, 1, 1),
            new HitShape(ShapeType.SHAPE_RECTANGLE, 8, 3, 1, 4, 1),
            new HitShape(ShapeType.SHAPE_RECTANGLE, 2, 7, 1, 3, 1),
            new HitShape(ShapeType.SHAPE_RECTANGLE, 5, 11, 3, 1, 1),
            new HitShape(ShapeType.SHAPE_RECTANGLE, 9, 14, 1, 2, 1)));
    // PREGAME Checkered Flag 12x18: the dark squares of a 4x6 flag of 2" squares.
    static ArrayList<HitShape> circleTargets = rectangles(2, 2,
            2, 3, 6, 3, 4, 5, 8, 5, 2, 7, 6, 7, 4, 9, 8, 9, 2, 11, 6, 11, 4, 13, 8, 13);
    // Point Target A: five rings.
    static ArrayList<HitShape> rectangleTargets = rings(6, new int[]{10, 8, 6, 4, 2}, 2, 4, 6, 8, 10);
    // Point Target B: four rings.
    static ArrayList<HitShape> ovalTargets = rings(6, new int[]{10, 5, 3, 1}, 1.5f, 4, 7, 10);
    // 8" and 12" round: one outline each.
    static ArrayList<HitShape> squareTargets = rings(6, new int[]{1}, 8);
    static ArrayList<HitShape> lineTargets = rings(6, new int[]{1}, 12);
    // 12" diamond.
    static ArrayList<HitShape> pathTargets = new ArrayList<>(Arrays.asList(
            new HitShape(ShapeType.SHAPE_PATH, 6, 0, 12, 6, 6, 12, 0, 6)));
    // Silhouette: head and shoulders over the body.
    static ArrayList<HitShape> freeTargets = new ArrayList<>(Arrays.asList(
            new HitShape(ShapeType.SHAPE_PATH, 5, 1, 7, 1, 7, 3, 9, 4, 10, 12, 2, 12, 3, 4, 5, 3)));

    int gameId;
    boolean easyMode;
    int[] hits = new int[3], points = new int[3];

    static ArrayList<HitShape> zones(int game) {
        ArrayList<?>[] byGame = {defaultShapes, defaultShapes, circleTargets, rectangleTargets, rectangleTargets,
                ovalTargets, ovalTargets, squareTargets, squareTargets, lineTargets, lineTargets,
                pathTargets, pathTargets, freeTargets, freeTargets};
        @SuppressWarnings("unchecked")
        ArrayList<HitShape> zones = (ArrayList<HitShape>) byGame[game - 1024];
        return zones;
    }

    /**
     * 5 shots each in the "5 Shot" games, 10 in the "10 Shot" ones and on the PREGAME sheets.
     */
    int shotsPerPlayer() {
        return gameId >= 1027 && gameId % 2 == 1 ? 5 : 10;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        gameId = getIntent().getIntExtra("Game", 1031);
        easyMode = getIntent().getBooleanExtra("EasyMode", false);
        target[11] = gameId == 1024 || gameId == 1026 ? 18 : 12;
        super.onCreate(savedInstanceState);
    }

    @Override
    void onFirstFrame(boolean setupFirst) {
        openTargetSetup(false);
    }

    @Override
    Intent targetIntent(Class<?> screen) {
        return super.targetIntent(screen).putExtra("GameMode", true).putExtra("GameType", gameId);
    }

    @Override
    int shotGroup() {
        return markers.size() % 2 == 0 ? 1 : 4;
    }

    @Override
    void addMarker(int x, int y) {
        int shots = 2 * shotsPerPlayer();
        if (target[0] == -1 || markers.size() >= shots) return;
        super.addMarker(x, y);
        if (markers.size() == shots) gameOver();
    }

    /**
     * Scores the shots afresh: each shot sets its player's flag on the first zone it hits and
     * counts a hit and the zone's points.
     */
    void scoreShots() {
        ArrayList<HitShape> zones = zones(gameId);
        for (HitShape zone : zones) zone.fillColor = 8;
        hits = new int[3];
        points = new int[3];
        for (int i = 0; i < markers.size(); i++) {
            int player = i % 2 + 1;
            float[] shot = toTargetUnits(markers.get(i).left, markers.get(i).top);
            for (HitShape zone : zones) {
                if (shot != null && hasFlag(zone.fillColor, 8) && zone.contains(shot[0], shot[1], easyMode ? HOLE_RADIUS : 0)) {
                    zone.fillColor |= player;
                    hits[player]++;
                    points[player] += zone.points;
                    break;
                }
            }
        }
    }

    @Override
    void redraw() {
        scoreShots();
        super.redraw();
    }

    @Override
    String infoText() {
        if (markers.size() >= 2 * shotsPerPlayer()) return "Game over";
        return String.format(Locale.US, "Player %d: shot %d of %d", markers.size() % 2 + 1, markers.size() / 2 + 1, shotsPerPlayer());
    }

    void gameOver() {
        boolean pointGame = gameId >= 1027 && gameId <= 1030;
        int[] score = pointGame ? points : hits;
        Intent intent = new Intent(this, GameOverActivity.class);
        intent.putExtra("PointGame", pointGame);
        intent.putExtra("Winner", score[1] > score[2] ? 1 : score[2] > score[1] ? 2 : 0);
        intent.putExtra("Player1Score", points[1]);
        intent.putExtra("Player2Score", points[2]);
        intent.putExtra("Player1Hits", hits[1]);
        intent.putExtra("Player1Shots", shotsPerPlayer());
        intent.putExtra("Player2Hits", hits[2]);
        intent.putExtra("Player2Shots", shotsPerPlayer());
        startActivityForResult(intent, REQUEST_GAME_OVER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean setupClosed = requestCode == REQUEST_TARGET && target[0] == -1
                && (resultCode != RESULT_OK || !data.getBooleanExtra("isDoneClicked", false));
        if (requestCode == REQUEST_GAME_OVER && resultCode == RESULT_OK) onSaveSessionClick(null);
        if (requestCode == REQUEST_GAME_OVER || setupClosed) {
            // Closing the first target setup keeps the game pending for the picker.
            if (setupClosed) {
                pendingGameId = gameId;
                difficultyPending = true;
            }
            startActivity(new Intent(this, GameSelectActivity.class));
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
