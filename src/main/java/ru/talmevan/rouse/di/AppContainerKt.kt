package ru.talmevan.rouse.di
