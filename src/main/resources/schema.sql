-- Tables for TerritoryPvP persistence (database.enabled: true). Apply once with psql:
--   psql -h HOST -U USER -d DATABASE -f schema.sql
CREATE SCHEMA IF NOT EXISTS game;

CREATE TABLE IF NOT EXISTS game.claims (
    owner_id   uuid PRIMARY KEY,
    world_key  text NOT NULL,
    min_x      integer NOT NULL,
    max_x      integer NOT NULL,
    min_z      integer NOT NULL,
    max_z      integer NOT NULL,
    min_y      integer NOT NULL,
    max_y      integer NOT NULL,
    updated_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS game.player_points (
    player_id  uuid PRIMARY KEY,
    points     integer NOT NULL,
    updated_at timestamptz NOT NULL DEFAULT now()
);
