/*
 * Declares the operations on stored favorites. Cards, publications, photo reports, magazine issues
 * and real estate ids each have insert, list, existence-check and delete methods. Lookup by id
 * exists only for publications, photo reports and magazine issues. Every insert and delete takes a
 * logOperation flag. Favorite log entries can be listed and deleted one at a time, and deleteAll
 * returns an int count like the single deletes.
 */
package ru.ralvodex.myugra.favorite.db;

import java.util.List;

import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.FavoriteLog;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;

public interface IFavoritesDao {
  // cards
  long insertCard(Card card, boolean logOperation);
  List<Card> getCards();
  boolean hasCard(String cardId);
  /**
   * Cards and real estate items are deleted by id string, while publications, photo reports and
   * magazine issues are deleted by passing the entity object.
   */
  int deleteCard(String cardId, boolean logOperation);

  // publications
  long insertPublication(Publication publication, boolean logOperation);
  List<Publication> getPublications();
  Publication getPublicationById(String id);
  boolean hasPublication(String id);
  int deletePublication(Publication publication, boolean logOperation);

  // photoreports
  long insertPhotoReport(PhotoReport photoReport, boolean logOperation);
  List<PhotoReport> getPhotoReports();
  PhotoReport getPhotoReportById(String id);
  boolean hasPhotoReport(String id);
  int deletePhotoReport(PhotoReport photoReport, boolean logOperation);

  // magazines
  long insertMagazineIssue(MagazineIssue magazineIssue, boolean logOperation);
  List<MagazineIssue> getMagazineIssues();
  MagazineIssue getMagazineIssueById(String id);
  boolean hasMagazineIssue(String magazineIssueId);
  int deleteMagazineIssue(MagazineIssue magazineIssue, boolean logOperation);

  // real estate items
  long insertRealtyId(String realtyId, boolean logOperation);
  List<String> getRealtyIds();
  boolean hasRealty(String realtyId);
  int deleteRealtyId(String realtyId, boolean logOperation);

  // operations log
  List<FavoriteLog> getFavoriteLogs();
  int deleteFavoriteLog(FavoriteLog log);

  int deleteAll();
}
