-- The shipped database, src/main/assets/booklib.db. Remake it with:
--   rm -f src/main/assets/booklib.db && sqlite3 src/main/assets/booklib.db < db/booklib.sql
PRAGMA user_version=1;
CREATE TABLE Apps(AppKey TEXT PRIMARY KEY, UpdateDate TEXT);
CREATE TABLE Books(BookID INTEGER PRIMARY KEY, AppKey TEXT, BookKey TEXT, Next TEXT, Title TEXT,
  InMainBookList INTEGER, UnreadTEXT INTEGER DEFAULT 0, UnreadAPP INTEGER DEFAULT 0);
CREATE TABLE Pages(BookID INTEGER, PageNo INTEGER, Next INTEGER);
CREATE TABLE Tocs(TocID INTEGER PRIMARY KEY, BookID INTEGER, Title TEXT, UnreadTEXT INTEGER, UnreadAPP INTEGER);
INSERT INTO Apps VALUES('booklib', '2026-11-20');
-- Book 13 (kept out of the main list) comes before book 12; "app" is off the Next chain.
INSERT INTO Books VALUES(1, 'booklib', '12', '-1', 'The Book', 1, 3, 0);
INSERT INTO Books VALUES(2, 'booklib', '13', '12', 'Notes', 0, 1, 0);
INSERT INTO Books VALUES(3, 'booklib', 'app', 'app', 'Our apps', 0, 0, 4);
-- Book 1's pages are linked 1 -> 2 -> 3 but stored 2, 3, 1.
INSERT INTO Pages VALUES(1, 2, 3);
INSERT INTO Pages VALUES(1, 3, -1);
INSERT INTO Pages VALUES(1, 1, 2);
INSERT INTO Pages VALUES(2, 1, -1);
INSERT INTO Tocs VALUES(5, 1, 'Contents', 2, 0);
