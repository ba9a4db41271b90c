package com.telteno.ufo.contentprovider;

import android.database.Cursor;

import com.telteno.ufo.Infection;
import com.telteno.ufo.scanner.ScanJob;

import java.util.ArrayList;

public interface IContentProviderHelper {

  /**
   * Open the database for reading/writing.
   */
  void open();

  /**
   * Add a new job entry to database.
   * 
   * @param jobType
   *            Type of job being added.
   * @param path
   *            Optional path related to the job entry being added.
   * @param stopOnInfection
   *            stored as the job's stop-on-error flag.
   * @param isOnetime 
   *            if {@code true} then this job is to be run only once
   * @return job Id, or -1 if problems occurred when inserting it to database.
   */
  long addJob(int jobType, String path, boolean stopOnInfection, boolean isOnetime);

  /**
   * Update existing job with new values.
   * 
   * @param job
   *            Reference to job that needs to be updated.
   */
  void updateJob(ScanJob job);

  /**
   * Saves infection information to database as a new entry or updates existing one. The entry
   * stores the id of the scan job it was found by.
   * 
   * @param jobId
   *            scan job Id
   * @param infection
   *            object containing all the information collected
   * @return infection Id, or -1 if it could not be saved.
   */
  long saveInfection(Infection infection, long jobId);

  /**
   * Marks the infections listed in the job that were not found by this job as deleted and not
   * filtered. Only done for result codes 0 and 101.
   * 
   * @param job
   *            Job reference which identifies the infected files.
   */
  void unfilterJobInfections(ScanJob job);

  /**
   *Marks as deleted all infections that have {@code path} prefixed in the file column
   * @param path Path to be filtered against
   * @return  Amount of rows updated.
   */
  int unfilterPath(String path);

  /**
   * Marks as deleted all infections that have the exact {@code path} given.
   * @param path Path to be filtered against.
   */
  int unfilterFile(String path);

  /**
   * Marks as deleted all installed package infections whose package name is {@code packageName}
   * @param packageName package name to be matched
   */
  int unfilterPackage(String packageName);

  /**
   * Sets or clears the filtered flag of a single infection.
   * @param infectionId ID for the infection to be marked
   * @param isFiltered True if marking as filtered, false if removing filtered flag
   * @return amount of rows updated (0 or 1)
   */
  int setInfectionFiltered(long infectionId, boolean isFiltered);

  /**
   * Checks infection entries in database for specified id to see if they are set filtered.
   * @param infectionId ID of the infection to check
   * @return true if the infection is filtered
   */
  boolean isInfectionFiltered(long infectionId);

  /**
   * Returns all active infections that relate to given package name.
   * 
   * @param packageName
   * @return a cursor with the matching infections.
   */
  Cursor getActiveInfectionsForPackage(String packageName);

  /**
   * Returns all active infections that are not in the given exclusion list.
   * 
   * @param exclusionList
   * @return a cursor with the matching infections.
   */
  Cursor getInfectionsExcluding(ArrayList<String> exclusionList);

  /**
   * Gets the ids for all active infections
   * 
   * @return arraylist of infection ids, holding only "-1" if there are none
   */
  ArrayList<String> getActiveInfectionIds();
}
