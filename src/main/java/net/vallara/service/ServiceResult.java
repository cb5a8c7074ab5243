package net.vallara.service;

/**
 * Holds a result from the Service.
 */

interface ServiceResult {

}
