-- Schema and shipped levels, run once by DatabaseHelper.onCreate. Each statement ends with ";" at
-- the end of a line. Levels are made for this app; next and previous are 0 at a collection's ends.
CREATE TABLE collections (_id INTEGER PRIMARY KEY, name TEXT, description TEXT, starting_lid INTEGER, ending_lid INTEGER, total INTEGER);
CREATE TABLE levels (_id INTEGER PRIMARY KEY, cid INTEGER, cposition INTEGER, name TEXT, xmlcode TEXT, next INTEGER, previous INTEGER, mainlid INTEGER);
CREATE TABLE solutions (_id INTEGER PRIMARY KEY AUTOINCREMENT, lid INTEGER, solution TEXT, length INTEGER, date INTEGER, winner_distance REAL, pushes INTEGER);
CREATE TABLE snapshots (_id INTEGER PRIMARY KEY AUTOINCREMENT, lid INTEGER, history TEXT, date INTEGER);
CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, lid INTEGER, date INTEGER);
CREATE TABLE places (_id INTEGER PRIMARY KEY, first TEXT, second TEXT, third TEXT);
CREATE TABLE suggestions (lid INTEGER, average_delta_60 REAL);

INSERT INTO collections VALUES (1, 'Warm Up', 'First pushes, one room each.', 1, 4, 4);
INSERT INTO collections VALUES (2, 'Small Rooms', 'Two boxes in tight rooms.', 5, 8, 4);

INSERT INTO levels VALUES (1, 1, 1, '1', '<L>#####</L><L>#@$.#</L><L>#####</L>', 2, 0, 1);
INSERT INTO levels VALUES (2, 1, 2, '2', '<L>#######</L><L>#@ $ .#</L><L>#######</L>', 3, 1, 2);
INSERT INTO levels VALUES (3, 1, 3, '3', '<L>######</L><L>#    #</L><L>#@$$.#</L><L>#   .#</L><L>######</L>', 4, 2, 3);
INSERT INTO levels VALUES (4, 1, 4, '4', '<L> #####</L><L> #.  #</L><L>##$# #</L><L>#@ $.#</L><L>#    #</L><L>######</L>', 0, 3, 4);
INSERT INTO levels VALUES (5, 2, 1, '1', '<L>######</L><L>#.   #</L><L># $$ #</L><L>#.@  #</L><L>######</L>', 6, 0, 5);
INSERT INTO levels VALUES (6, 2, 2, '2', '<L>#######</L><L>#.  $ #</L><L># # # #</L><L>#@ $  #</L><L>#   . #</L><L>#######</L>', 7, 5, 6);
INSERT INTO levels VALUES (7, 2, 3, '3', '<L> ####</L><L> #. ##</L><L> #*  #</L><L> # $ #</L><L> #@  #</L><L> #####</L>', 8, 6, 7);
INSERT INTO levels VALUES (8, 2, 4, '4', '<L>######</L><L>#  . #</L><L># $# #</L><L># @$.#</L><L>##   #</L><L> #####</L>', 0, 7, 8);

INSERT INTO suggestions VALUES (1, 0.5);
INSERT INTO suggestions VALUES (2, 1.0);
INSERT INTO suggestions VALUES (3, 2.5);
INSERT INTO suggestions VALUES (4, 3.0);
INSERT INTO suggestions VALUES (5, 4.5);
INSERT INTO suggestions VALUES (6, 6.0);
INSERT INTO suggestions VALUES (7, 5.0);
INSERT INTO suggestions VALUES (8, 3.5);
