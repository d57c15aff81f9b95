package com.welmevan.imageconversion;

/**
 * Fields of a PCX file header. Margins are inclusive pixel coordinates, so the width is rightM -
 * leftM + 1 and the height is lowerM - upperM + 1.
 */
class PCXInfo {

  byte manufacturer;      //  PCX file identification number (is always 10)
  byte versInf;           //  PCX version number
  byte encSh;             //  PCX encoding scheme (is always 1)
  byte DpP;               //  Bits per pixel
  byte NCP;               //  Number of color planes
  short leftM;            //  Left-most pixel on each scan line
  short upperM;           //  Upper-most pixel row
  short rightM;           //  Right-most pixel on each scan line
  short lowerM;           //  Lower-most pixel row
  short HRes;             //  Horizontal resolution of creating device (dpi)
  short VRes;             //  Vertical resolution of creating device (dpi)
  short NBS;              //  Number of bytes per scan line
  short palette;          //  Palette interpretation
  short HScreenS;         //  Horizontal screen size
  short VScreenS;         //  Vertical screen size

}
